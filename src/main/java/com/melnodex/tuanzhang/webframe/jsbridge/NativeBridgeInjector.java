/*
 * Registers the native object under the name ddjbsdk_native_obj and, on KitKat and later, runs a
 * script that defines window.ddjbsdk_external.jump_url as the page-facing wrapper around it.
 */
package com.melnodex.tuanzhang.webframe.jsbridge;

import android.content.Context;
import android.os.Build;

public class NativeBridgeInjector {
    static void injectBridge(Context ctx, JsBridge.JsWebHost host, JsBridge.JumpUrlListener jumpUrlListener) {
        // Below API 17 neither the interface nor the script is installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        JsNativeObject obj = new JsNativeObject(ctx, host, jumpUrlListener);
        host.addJsInterface(obj, "ddjbsdk_native_obj");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // 注入JS代码
        String jsCode = "if (!window.ddjbsdk_external) {\n" +
                "   window.ddjbsdk_external = {}; \n" +
                "} \n" +
                "\n" +
                "if (!!window.ddjbsdk_native_obj && !!window.ddjbsdk_native_obj.jumpUrl) {\n" +
                "\t\t window.ddjbsdk_external.jump_url = function(url, extra_info, callback) { \n" +
                "\t\t\t const identifier = `${(new Date()).getTime()}`; \n" +
                "\t\t\t if (typeof callback == 'function') {\n" +
                "\t\t\t\t window.ddjbsdk_external[`ddjbsdk_external_jump_url_callback_${identifier}`] = callback; \n" +
                "\t\t\t\t window.ddjbsdk_native_obj.jumpUrl(identifier, url, extra_info); \n" +
                "\t\t\t} else {\n" +
                "\t\t\t\twindow.ddjbsdk_native_obj.jumpUrl(\"\", url, extra_info); \n" +
                "\t\t\t} }\n" +
                "}";
        // The wrapper uses the current time in milliseconds as the identifier and stores a
        // function callback under a key built from it. With no callback it passes an empty
        // identifier, so native code sends nothing back. The guard keeps any existing
        // ddjbsdk_external object.
        host.executeScript(jsCode, null);
    }
}
