/*
 * Packs a string, an int or a boolean into a native-order ByteBuffer tensor of type 3 whose shape
 * comes from the byte count, and reads an int back out. Strings are encoded with the given
 * charset, an int takes four bytes and a boolean one byte holding 1 or 0. getIntOrDefault rewinds
 * the buffer and reads from its start, so the result does not depend on the position that earlier
 * reads or writes left.
 */
package com.valdanor.almighty.service.ai.data;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import com.valdanor.logger.Logger2;

/**
 * 将基本类型数据(String、int、boolean)封装为ByteBuffer的数据容器
 */
public class NativeIntTensor extends DirectBufferTensor
{
    public static NativeIntTensor fromInput(TensorInput input) {
        if (input == null) {
            // A null input, or an input with no buffer, yields an empty tensor of shape {1, 1, 1,
            // 0} rather than null.
            return new NativeIntTensor(ByteBuffer.allocate(0));
        }
        ByteBuffer buffer = input.getBuffer();
        // The input's buffer is used without copying, and the constructor switches it to native
        // order. When the input hands back its own buffer object, both tensors then share one
        // buffer and its position.
        return new NativeIntTensor(buffer == null ? ByteBuffer.allocate(0) : buffer);
    }

    public NativeIntTensor(ByteBuffer data) {
        super(data, 3);
    }

    public NativeIntTensor(String data) {
        this(data, "UTF-8");
    }

    public NativeIntTensor(String data, String charset) {
        super(encodeString(data, charset), 3);
    }

    public NativeIntTensor(int data) {
        super(toIntBuffer(data), 3);
    }

    public NativeIntTensor(boolean data) {
        super(toBooleanBuffer(data), 3);
    }

    private Integer readInt(ByteBuffer buffer) {
        return buffer.getInt();
    }

    public int getIntOrDefault(int defaultV) {
        // Needs four bytes: a boolean tensor holds one byte and the string "abc" three bytes, so
        // both give defaultV.
        return readOrDefault(Integer.BYTES, defaultV, this::readInt);
    }

    private interface BufferParser<T> {
        T parse(ByteBuffer buffer);
    }

    // 数据不足byteLen字节时返回默认值
    private <T> T readOrDefault(int byteLen, T defaultV, BufferParser<T> deserializer) {
        if (data == null) {return defaultV;}
        ((Buffer) data).rewind();
        if (data.remaining() < byteLen) {
            return defaultV;
        }
        return deserializer.parse(data);
    }

    private static ByteBuffer toIntBuffer(int data) {
        ByteBuffer buffer = allocateNative(Integer.BYTES);
        buffer.putInt(data);
        return buffer;
    }

    private static ByteBuffer toBooleanBuffer(boolean data) {
        ByteBuffer buffer = allocateNative(Byte.BYTES);
        buffer.put((byte) (data ? 1 : 0));
        return buffer;
    }

    private static ByteBuffer encodeString(String data, String charset) {
        try {
            return ByteBuffer.wrap(data.getBytes(Charset.forName(charset)));
        } catch (Exception e) {
            Logger2.warn("Almighty.AlmightyBasicTypeAiData","getBytes UTF-8 failed! %s", data);
        }
        return ByteBuffer.allocate(0);
    }

    private static ByteBuffer allocateNative(int capacity) {
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }
}
