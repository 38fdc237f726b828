/*
 * Registrable service that builds AI tasks for a list of model ids; the callback receives a
 * releasable handle wrapped in an AiResponse.
 */
package com.valdanor.almighty.service.ai;

import android.content.Context;

import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.ResultCallback;
import com.valdanor.almighty.service.ServiceDescriptor;
import com.valdanor.almighty.service.ai.request.SessionInitParam;

import java.util.List;

public interface AiService extends ServiceDescriptor {

    AiTask createTask(Context context, SessionInitParam params, List<String> modelIds, ResultCallback<AiResponse<AiReleasable>> callback);

    interface AiTask {
        void start();
        boolean isActive();
    }
}
