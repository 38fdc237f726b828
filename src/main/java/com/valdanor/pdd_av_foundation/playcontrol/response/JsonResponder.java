/*
 * Contract for answering a JSON request through a callback.
 */
package com.valdanor.pdd_av_foundation.playcontrol.response;

import org.json.JSONObject;

public interface JsonResponder {
    void respond(JSONObject request, ResponseCallback callback);

    interface ResponseCallback {

    }
}
