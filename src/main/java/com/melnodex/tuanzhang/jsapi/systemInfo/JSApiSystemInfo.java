/*
 * Gathers device, display and app details from DeviceUtils and the app object, copies them into
 * one response, and sends it to the page as JSON. Every value is read fresh on each call, and
 * nothing depends on the request's contents.
 */
package com.melnodex.tuanzhang.jsapi.systemInfo;

import android.app.Application;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.base.storage.DeviceUtils;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiSystemInfoRequest;
import com.melnodex.tuanzhang.response.JSApiSystemInfoResponse;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

public class JSApiSystemInfo extends JSApiBase {

    public JSApiSystemInfo(String apiName) {
        super(apiName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String param) {
        JSApiSystemInfoRequest request = JsonFormatUtils.fromJson(param, JSApiSystemInfoRequest.class);
        JSApiSystemInfoResponse response = new JSApiSystemInfoResponse();

        String brand = DeviceUtils.getBrand();
        String model = DeviceUtils.getModel();
        Application application = PddApp.get().getApplication();
        float pixelRatio = DeviceUtils.getScreenDensityDpi(application);

        // windowWidth comes from the same getRealWidth call as screenWidth. windowHeight comes
        // from getScreenHeight instead of getRealHeight.
        float screenWidth = DeviceUtils.getRealWidth(application);
        float screenHeight = DeviceUtils.getRealHeight(application);
        float windowWidth = DeviceUtils.getRealWidth(application);
        float windowHeight = DeviceUtils.getScreenHeight(application);
        float statusBarHeight = DeviceUtils.getStatusBarHeight(application);

        String language = DeviceUtils.getLanguage();
        String appVersion = PddApp.get().getAppVersion();
        // The SDK level is held as a float, so String.valueOf below turns an SDK level of 30 into
        // "30.0".
        float systemVersion = DeviceUtils.getSdkInt();

        response.setBrand(brand);
        response.setModel(model);
        response.setPixelRatio(pixelRatio);

        response.setScreenWidth(screenWidth);
        response.setScreenHeight(screenHeight);
        response.setWindowWidth(windowWidth);
        response.setWindowHeight(windowHeight);
        response.setStatusBarHeight(statusBarHeight);

        response.setLanguage(language);
        // String.valueOf turns a null app version into the text "null", not a JSON null.
        response.setAppVersion(String.valueOf(appVersion));
        response.setSystemVersion(String.valueOf(systemVersion));

        evaluateJS(jsApiContext, callbackId, JsonFormatUtils.toJson(response));
    }
}
