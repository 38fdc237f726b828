/*
 * Parses the JSON parameter into a log request and writes its text to Logger2 under the fixed
 * JSAPI tag, at the level the request names, then answers the JS callback with a response built by
 * Gson. The strings "info", "debug", "error" and "warning" map to the matching logger calls; any
 * other level logs a notice under the class tag and sets mSuccess to false.
 */
package com.melnodex.tuanzhang.jsapi.log;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiLogRequest;
import com.melnodex.tuanzhang.response.JSApiLogResponse;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.logger.Logger2;

/**
 * Writes a log line sent from the JS side at the requested level.
 */
public class JSApiLog extends JSApiBase {
    private static final String TAG = "JsApi.JSApiLog";

    private static final String LOG_TAG = "JSAPI";//JavaScript控制台输出日志, tag

    public JSApiLog(String name) {
        super(name);
    }

    @Override
    public void invoke(JSApiContext environment, long callbackID, String param) {
        JSApiLogRequest request = JsonFormatUtils.fromJson(param, JSApiLogRequest.class);
        JSApiLogResponse response = new JSApiLogResponse();
        // A null level returns before evaluateJS, so the JS side gets no reply at all in this
        // case.
        if (request.getLevel() == null) {
            Logger2.info(TAG, "log level == null");
            return;
        }
        switch (request.getLevel()) {
            case "info":
                Logger2.info(LOG_TAG, request.getLog());
                break;
            case "debug":
                Logger2.debug(LOG_TAG, request.getLog());
                break;
            case "error":
                Logger2.error(LOG_TAG, request.getLog());
                break;
            case "warning":
                Logger2.warn(LOG_TAG, request.getLog());
                break;
            // Level strings must match exactly, so "warn" or "INFO" end up here, yet the reply at
            // the end is still sent.
            default:
                Logger2.info(TAG, "log level error");
                mSuccess = false;
                break;
        }
        evaluateJS(environment, callbackID, new Gson().toJson(response));
    }
}
