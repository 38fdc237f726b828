/*
 * Sends one error event to a fixed reporting endpoint. report first builds a flat map from app and
 * device identity plus the caller's code and message. It folds the caller's extra payload and more
 * device details into a JSON string under "payload", then converts the whole map to JSON. The
 * result is posted asynchronously through the shared app HTTP client. Nothing comes back to the
 * caller: the callback does nothing on failure and only closes the response.
 */
package com.valdanor.report;

import android.app.PddActivityThread;
import android.os.Build;
import android.os.Process;

import com.melnodex.api.KvHelper;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.network.ApiHttpClients;
import com.valdanor.pinduoduo.basekit.util.DeviceInfo;
import com.valdanor.pinduoduo.basekit.util2.DateUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporter {
  /**
   * Returns as soon as enqueue has queued the call, so the caller learns nothing about delivery.
   */
  public static void report(int errorCode, String errorMsg, Map<String, String> payload) {
    Map<String, String> params = buildParams(errorCode, errorMsg, payload);
    // The body is a JSON object of string fields, one of which holds escaped JSON, for example
    // {"error_code":"5","payload":"{\"pid\":\"123\"}"}.
    String json = toJsonObject(params).toString();
    RequestBody body =
        RequestBody.create(
            MediaType.parse("application/json;charset=utf-8"), json);
    Request request =
        new Request.Builder()
            .url("https://tne.report.example/tne.gif")
            .post(body)
            .build();
    ApiHttpClients.getAppClient().newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
      }

      @Override
      public void onResponse(Call call, Response response) {
        // Closing the response releases its connection back to the client's pool, as OkHttp
        // requires.
        response.close();
      }
    });
  }

  /**
   * Every value is stored as a string, so errorCode 5 becomes "5". When payload is non-null, the
   * extra keys are written into the caller's own map, replacing any entries with the same names.
   */
  private static Map<String, String> buildParams(int errorCode, String errorMsg, Map<String, String> payload) {
    Map<String, String> params = new HashMap<>(16);
    params.put("pdd_id", PddApp.getInstance().getPddId());
    params.put("user_id", PddApp.getInstance().getUserId());
    params.put("platform", "Android");
    params.put("log_version", "1.0.0");
    params.put("module", "30366");
    params.put("model", Build.MODEL);
    params.put("error_code", String.valueOf(errorCode));
    params.put("error_msg", errorMsg);
    params.put("system", Build.FINGERPRINT);
    params.put("app_version", PddApp.getInstance().getAppVersion());
    params.put("user_agent", PddApp.getInstance().getUserAgent());
    // A null payload gets a fresh map, so the device details below are still reported.
    if (payload == null) {
      payload = new HashMap<>(8);
    }
    payload.put("app_version_code", String.valueOf(PddApp.getInstance().getAppVersionCode()));
    payload.put("channel", PddApp.getInstance().getChannel());
    payload.put("manufacturer", Build.MANUFACTURER.toLowerCase());
    payload.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
    payload.put("commit_id", PddApp.getInstance().getCommitId());
    // SUPPORTED_ABIS exists only from API 21, so older devices omit this key; the array prints as,
    // for example, "[arm64-v8a, armeabi-v7a]".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      payload.put("supported_abis", Arrays.toString(Build.SUPPORTED_ABIS));
    }
    payload.put("market_model", DeviceInfo.getMarketModel());
    payload.put("process", PddActivityThread.currentProcessName());
    payload.put("rom_version", DeviceInfo.getRomVersion());
    payload.put("security_patch", DeviceInfo.getSecurityPatch());
    payload.put("first_api_level", String.valueOf(DeviceInfo.getFirstApiLevel()));
    payload.put("pid", String.valueOf(Process.myPid()));
    payload.put("build_date", DeviceInfo.getBuildDate());
    payload.put("launched_time", DateUtil.formatTimestamp(KvHelper.getFirstLaunchedTime()));
    payload.put("x5_version", String.valueOf(PddApp.getInstance().getX5Version()));
    payload.put("install_token", PddApp.getInstance().getInstallToken());
    // The nested map is serialized first, so the outer map holds it as a plain string rather than
    // as a nested object.
    params.put("payload", toJsonObject(payload).toString());

    return params;
  }

  /**
   * A null or empty map yields an empty object. On Android, JSONObject.put with a null value
   * removes the key, so identity values that are null are simply absent. A null key throws
   * JSONException, which ends the loop; later entries are dropped and the partly filled object is
   * still returned.
   */
  private static JSONObject toJsonObject(Map<String, String> payload) {
    JSONObject payloadObj = new JSONObject();
    if(payload != null && !payload.isEmpty()) {
      try {
        for(Map.Entry<String, String> entry : payload.entrySet()) {
          payloadObj.put(entry.getKey(), entry.getValue());
        }
      } catch(JSONException e) {
        e.printStackTrace();
      }
    }
    return payloadObj;
  }
}
