/*
 * Runs liveness detection for a web page and reports the outcome through the JS bridge. invoke
 * logs and parses the request, initialises detection with FasUtils.initFas, then starts it on the
 * fragment's activity using the request's bizType and extraInfo.ticket. One of the FasCallback
 * methods fills the shared response. Success sets passed and the returned ticket, and failure sets
 * passed to false with the error code and message. Either method serializes the response to
 * callbackId.
 */
package com.melnodex.tuanzhang.jsapi.face_detect;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.face_anti_spoofing.FasUtils;
import com.google.gson.Gson;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

/**
 * @Description: 活体检测
 */
public class JSApiFaceDetect extends JSApiBase {
    private static final String TAG = "DDTZ.JSApiFaceDetect";

    //构造函数
    public JSApiFaceDetect(String methodName) {
        super(methodName);
    }

    @Override
    public void invoke(final JSApiContext jsApiContext, final long callbackId, String data) {
        Logger2.info(TAG, "startFaceDetect :%s", data);
        //JS请求参数
        final JSApiFaceRequest jsApiFaceDetectRequest = JsonFormatUtils.fromJson(data, JSApiFaceRequest.class);

        //JS回调
        final JSApiFaceResponse jsApiFaceResponse = new JSApiFaceResponse();

        // initFas runs before the fragment check, so it happens even when detection is never
        // started.
        FasUtils.initFas();
        // Without a fragment no detection runs and no callback is sent to JS.
        if (jsApiContext.getFragment() != null) {
            FasUtils.startFas(jsApiContext.getFragment().getActivity(), jsApiFaceDetectRequest.bizType, jsApiFaceDetectRequest.extraInfo.ticket,
                    new FasUtils.FasCallback() {
                        @Override
                        public void onSuccess(int errorCode, String ticket) {
                            //JS回调
                            jsApiFaceResponse.passed = true;
                            jsApiFaceResponse.ticket = ticket;
                            evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiFaceResponse));
                        }

                        @Override
                        public void onFailed(int errorCode, String errorInfo, boolean resFromServer) {
                            //JS回调
                            jsApiFaceResponse.passed = false;
                            jsApiFaceResponse.errorCode = errorCode;
                            jsApiFaceResponse.errorInfo = errorInfo;
                            evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiFaceResponse));
                        }
                    });
        }
    }
}
