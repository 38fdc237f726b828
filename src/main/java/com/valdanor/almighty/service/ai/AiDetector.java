/*
 * Abstract detector lifecycle: init a session, run detect on registered tensors, read or write
 * named tensor data, then destroy. Every operation except destroy reports its result through a
 * callback. A static slot holds the implementation class registered through injectClass.
 */
package com.valdanor.almighty.service.ai;

import android.content.Context;

import com.valdanor.logger.Logger2;
import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.ResultCallback;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.input.TensorRegistry;
import com.valdanor.almighty.service.ai.request.SessionInitParam;
import com.valdanor.almighty.service.ai.result.TensorSource;

public abstract class AiDetector {

    private static Class<? extends AiDetector> detectorClass;

    public static synchronized void injectClass(Class<? extends AiDetector> clazz) {
        // The first injection wins: later calls, even with another class, are ignored without
        // logging.
        if (detectorClass == null) {
            detectorClass = clazz;
            Logger2.info("Almighty.AlmightyAiDetector", "inject class");
        }
    }

    /**
     *
     * @param context {@link Context}
     * @param initParam {@link SessionInitParam}
     * @param resultCallback 向请求方返回初始化结果
     */
    public abstract void init(Context context, SessionInitParam initParam, final ResultCallback<AiStatus> resultCallback);
    public abstract void detect(TensorRegistry registry, final AlmightyCallback<TensorSource> resultCallback);
    public abstract void getData(String name, final AlmightyCallback<AiResponse<TensorInput>> resultCallback);
    public abstract void setData(String name, TensorInput data, final AlmightyCallback<AiStatus> resultCallback);
    /**
     * Destroy takes no callback, so callers get no completion signal.
     */
    public abstract void destroy();
}
