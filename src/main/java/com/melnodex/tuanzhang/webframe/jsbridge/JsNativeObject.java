/*
 * Native object exposed to page scripts that turns a page's jump request into either a
 * listener-handled jump or a system view intent. jumpUrl tries the listener first, then the URL
 * scheme decides the fallback, and sendCallback reports the outcome to the per-call callback that
 * the injected script registered.
 */
package com.melnodex.tuanzhang.webframe.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.valdanor.logger.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class JsNativeObject {
    private JsBridge.JsWebHost host;
    private JsBridge.JumpUrlListener jumpUrlListener;
    private Context context;

    public JsNativeObject(Context ctx, JsBridge.JsWebHost host, JsBridge.JumpUrlListener jumpUrlListener) {
        this.host = host;
        this.jumpUrlListener = jumpUrlListener;
        this.context = ctx;
    }

    @JavascriptInterface
    public void jumpUrl(String identifier, String url, String extra_info) throws Exception {
        boolean success = false;
        if (jumpUrlListener != null) {
            success = this.jumpUrlListener.jumpUrl(url, extra_info);
        }
        if (success) {
            sendCallback(identifier, true);
            return;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Web URLs are never handed to an intent; when an identifier is present, the page receives
        // false.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (TextUtils.isEmpty(identifier)) {
                host.executeScript(url);
            } else {
                sendCallback(identifier, false);
            }
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the stored context may not be an activity; a failure such
            // as no matching app is logged and reported as false.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
            Logger2.error("Acme.JinBaoUtilImpl", "start Activity err:"+ e.toString());
            success = false;
        }

        if (!TextUtils.isEmpty(identifier)) {
            sendCallback(identifier, success);
        }
    }

    private void sendCallback(String identifier, boolean success) {
        if (TextUtils.isEmpty(identifier)) {
            return;
        }
        JSONObject res = new JSONObject();
        try {
            res.put("result", success);
        } catch (JSONException e) {
        }
        // Builds a call such as
        // window.ddjbsdk_external["ddjbsdk_external_jump_url_callback_123"]({"result":true});
        // quote escapes the key, which must match the name the injected script stored.
        String code = String.format("window.ddjbsdk_external[%s](%s)",
                JSONObject.quote("ddjbsdk_external_jump_url_callback_" + identifier), res.toString());
        // The callback is sent only on KitKat and later, the same releases on which the injector
        // installs the callback registry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            host.executeScript(code, null);
        }
    }

    @JavascriptInterface
    public String get_version_info() {
        return "{platform:ios; sdk_version:1.0;0;api_version:1.0.0}";
    }
}
