/*
 * Dispatches calls from page script by name, trying module handlers registered as classes before
 * legacy single-instance handlers. JSApiRegistry fills both tables in the constructor, and both
 * share the one JSApiContext built there. Each request is JSON carrying a long identifier and a
 * request object, and the identifier is handed back with the reply.
 */
package com.melnodex.tuanzhang.bridge;

import android.webkit.JavascriptInterface;

import com.melnodex.api.LogHelper;
import com.melnodex.tuanzhang.JSApiRegistry;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.base.MonitorHelper;
import com.melnodex.tuanzhang.callback.StringCallback;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.valdanor.logger.Logger2;

import java.util.HashMap;

import org.json.JSONObject;

public class JSApiService {
  private HashMap<String, Class<? extends JsApiHandler>> moduleClasses;

  private HashMap<String, JSApiBase> legacyApis;

  private JSApiContext context;

  public JSApiService(StringCallback webHost, WebPageFragment fragment) {
    moduleClasses = new HashMap<>();
    legacyApis = new HashMap<>();
    context = new JSApiContext();
    context.setWebHost(webHost);
    context.setFragment(fragment);

    JSApiRegistry.registerLegacyJSApis(legacyApis);
    JSApiRegistry.registerJSApis(moduleClasses);
  }

  public void setCallback(BooleanCallback callback) {
    context.setCallback(callback);
  }

  public void release() {}

  /// ====== API 分发与执行 ==========////

  @JavascriptInterface
  public void invoke(String name, String request) {
    // Counted once per call, before dispatch; JSApiBase counts replies separately.
    MonitorHelper.monitorInc(100345L, 1);

    Logger2.info("JSApiService", "apiName :%s, params : %s", name, request);
    // Once a module class is registered for a name, the legacy table is never consulted for it,
    // even when the module call fails.
    if (!tryInvokeModule(name, request)) {
      invokeLegacy(name, request);
    }
  }

  private boolean tryInvokeModule(String api, String request) {
    Class<? extends JsApiHandler> handlerClass = moduleClasses.get(api);
    if (handlerClass == null) return false;

    try {
      // A fresh handler is created for each call, through the class's no-arg constructor.
      JsApiHandler handler = handlerClass.newInstance();
      JSONObject info = new JSONObject(request);
      long identifier = info.getLong("identifier");
      JSONObject req = info.optJSONObject("request");
      // A missing request defaults to empty, so the input {"identifier":5} reaches the handler as
      // {}.
      if (req == null) {
        req = new JSONObject();
      }

      JsApiCallback callback = new JsApiCallback(context, identifier, api);
      handler.invoke(context, req, callback);
    } catch (Exception e) {
      Logger2.warn("JSApiService", "invokeNewJSApi exception", e);
      // Debug builds rethrow any failure. Release builds only log it and still return true.
      if (PddApp.getInstance().getAppInfo().isDebug()) {
        // crash at the first time!
        throw new RuntimeException(e);
      }
    }

    return true;
  }

  private void invokeLegacy(String api, String request) {
    JSApiBase jsApi = legacyApis.get(api);
    if (jsApi == null) {
      Logger2.info("JSApiService", "module, no jsApi for this apiName");
      return;
    }

    try {
      JSONObject info = new JSONObject(request);
      long identifier = info.getLong("identifier");
      // Unlike the module path, a missing request object throws here, so no reply is sent.
      String requestStr = info.getJSONObject("request").toString();
      // One instance serves every call of its name: each call starts from success.
      jsApi.mSuccess = true;
      jsApi.invoke(context, identifier, requestStr);
    } catch (Exception e) {
      Logger2.warn("JSApiService", "invoke :", e);
      LogHelper.reportException(e);
    }
  }
}
