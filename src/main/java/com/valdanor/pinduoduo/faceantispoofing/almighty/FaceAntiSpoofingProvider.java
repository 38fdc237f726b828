/*
 * Abstract contract for the face anti-spoofing AI backend, which callers obtain through
 * getInstance. In the implementation's order, initialize comes first. setType,
 * initLightReflection, setColor and feedInput then set up detection, classifyImage handles each
 * frame, queryAiResult reads named outputs, and release comes last.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import android.content.Context;

import com.valdanor.almighty.bean.AiCallback;
import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.LiveFaceData;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceResult;

public abstract class FaceAntiSpoofingProvider {

  /**
   * Each call builds a new FaceAntiSpoofingImpl with its own detector, so callers must keep the
   * returned instance; being synchronized does not make it shared.
   */
  public synchronized static FaceAntiSpoofingProvider getInstance() {
    return new FaceAntiSpoofingImpl();
  }

  public abstract void initialize(Context context, int appId, String expId, AiCallback<StatusCode> callback);

  public abstract void setType(FaceAction type, AlmightyCallback<AiStatus> callback);

  public abstract void initLightReflection();

  public abstract void setColor(String color, String imagePath);

  public abstract void classifyImage(LiveFaceData liveFaceData, FaceAction type, AlmightyCallback<FaceResult> callback);

  public abstract void feedInput(FaceAntiSpoofingParams params, AlmightyCallback<AiStatus> callback);

  public abstract void queryAiResult(String alias, AlmightyCallback<AiResponse<TensorInput>> callback);

  public abstract void release();

}
