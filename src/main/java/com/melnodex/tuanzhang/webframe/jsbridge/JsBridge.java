/*
 * Public entry for wiring a web view host to native jump handling: it declares the listener and
 * host contracts and hands the injection to NativeBridgeInjector.
 */
package com.melnodex.tuanzhang.webframe.jsbridge;

import android.content.Context;
import android.webkit.ValueCallback;

public class JsBridge {
    public interface JumpUrlListener {
        /**
         * 事件回调
         * @param url 调转地址
         * @param extra_info 附加信息
         * @return 是否调用成功，false时表示执行系统关联
         */
        boolean jumpUrl(String url, String extra_info);
    }

    public interface JsWebHost {
        void addJsInterface(Object obj, String name);
        void executeScript(String code);
        void executeScript(String code, ValueCallback<String> callback);
    }

    /**
     * Delegates unchanged; on releases below API 17 nothing is installed.
     */
    public static void injectBridge(Context ctx, JsWebHost host, JumpUrlListener jumpUrlListener) {
        NativeBridgeInjector.injectBridge(ctx, host, jumpUrlListener);
    }
}
