/*
 * Base for legacy bridge calls. A subclass implements invoke and replies through evaluateJS, which
 * wraps the reply as JSON and passes a javascript: URL to the context's web host. One instance is
 * reused for all calls of its name, so mSuccess is per-instance state.
 */
package com.melnodex.tuanzhang.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import com.melnodex.tuanzhang.base.MonitorHelper;
import com.valdanor.logger.Logger2;

@Deprecated
public abstract class JSApiBase {
  /**
   * Set true by JSApiService before each call. Sent to the page as "success" and selects which
   * monitor count evaluateJS reports.
   */
  protected boolean mSuccess = true;
  private static final String TAG = "JSApiBase";
  private static final String JAVASCRIPT_URL_PREFIX = "javascript:";
  private static final String CALLBACK_FUNC =
      "window." + "onJsApiResponse" + " && window." + "onJsApiResponse";
  private String mFuncName;

  public JSApiBase(String funcName) {
    mFuncName = funcName;
  }

  abstract public void invoke(JSApiContext ctx, long identifier, String request);

  // 通过执行JS回调接口，将响应报文传递给前端
  public void evaluateJS(JSApiContext ctx, long identifier, String response) {
    Logger2.info(TAG, "evaluateJS name: %s, identifier: %s", mFuncName, identifier);

    // Without a web host there is no reply and no monitor count.
    if (ctx.getWebHost() == null) {
      return;
    }

    JSONObject info = new JSONObject();
    try {
      info.put("success", mSuccess);
      info.put("name", mFuncName);
      info.put("identifier", identifier);
      // A null response becomes an empty string. A reply that is not JSON throws here and is
      // logged, and the script still goes out with the fields put so far.
      info.put("response", response != null ? new JSONObject(response) : "");
    } catch (JSONException e) {
      Logger2.error(TAG, "evaluateJS :", e);
    }

    final String JS_CALLBACK = JAVASCRIPT_URL_PREFIX + CALLBACK_FUNC + "(" + info.toString() + ");";
    if (mSuccess) {
      MonitorHelper.monitorInc(100345L, 2);
    } else {
      MonitorHelper.monitorInc(100345L, 3);
    }
    ctx.getWebHost().onResult(JS_CALLBACK);
  }

  public void evaluateJS(JSApiContext ctx, long identifier) {
    evaluateJS(ctx, identifier, null);
  }
}
