/*
 * Holds a map of named tensor outputs and exposes it as a TensorSource. It also keeps one
 * process-wide registry that maps a result class to its Converter. The static block fills that
 * registry with converters for ByteBuffer, byte arrays, and one- to three-dimensional int and
 * float arrays. registerConverter can add entries or replace them later.
 */
package com.valdanor.almighty.ai.result;

import com.valdanor.almighty.ai.result.converter.ByteArrayConverter;
import com.valdanor.almighty.ai.result.converter.ByteBufferConverter;
import com.valdanor.almighty.ai.result.converter.Converter;
import com.valdanor.almighty.ai.result.converter.FloatArray2dConverter;
import com.valdanor.almighty.ai.result.converter.FloatArray3dConverter;
import com.valdanor.almighty.ai.result.converter.FloatArrayConverter;
import com.valdanor.almighty.ai.result.converter.IntArray2dConverter;
import com.valdanor.almighty.ai.result.converter.IntArray3dConverter;
import com.valdanor.almighty.ai.result.converter.IntArrayConverter;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.result.TensorSource;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class TensorService implements TensorSource {
  /**
   * Shared instance with an empty output map and an UNKNOWN_ERROR status.
   */
  public static final TensorSource defaultService =
      new TensorService(null, new AiStatus(StatusCode.UNKNOWN_ERROR));

  /**
   * Keyed by the exact result class, for example int[][].class, so each array depth needs its own
   * entry.
   */
  private static final Map<Class, Converter> converters = new HashMap<>();
  static {
    registerConverter(ByteBuffer.class, new ByteBufferConverter());
    registerConverter(byte[].class, new ByteArrayConverter());
    registerConverter(int[].class, new IntArrayConverter());
    registerConverter(int[][].class, new IntArray2dConverter());
    registerConverter(int[][][].class, new IntArray3dConverter());
    registerConverter(float[].class, new FloatArrayConverter());
    registerConverter(float[][].class, new FloatArray2dConverter());
    registerConverter(float[][][].class, new FloatArray3dConverter());
  }

  /**
   * Putting a class that is already registered replaces its earlier converter.
   */
  public static <Req, Resp> void registerConverter(Class<Resp> clazz, Converter<Req, Resp> adapter) {
    converters.put(clazz, adapter);
  }

  private final AiStatus errorResult;
  protected Map<String, TensorInput> outputs = new HashMap<>();

  /**
   * The caller's entries are copied into this instance's own map, so later changes to the caller's
   * map do not appear here. A null map leaves the outputs empty.
   */
  public TensorService(Map<String, TensorInput> outputs, AiStatus error) {
    if (outputs != null) {
      this.outputs.putAll(outputs);
    }
    this.errorResult = error;
  }

  @Override
  public Map<String, TensorInput> getTensors() {
    return outputs;
  }

}
