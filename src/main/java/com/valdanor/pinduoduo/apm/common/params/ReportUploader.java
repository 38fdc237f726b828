/*
 * Encrypts a JSON report, POSTs the ciphertext to the platform's report URL, and reports the
 * result through an optional StateListener. The report id, user agent and internalNo are read from
 * the report's "content" object and sent as headers or logged. A per host-and-path backoff is kept
 * in the default prefs under "reject_host_paths". A 512 response carries wait times in seconds,
 * which updateRejectPaths turns into absolute epoch-second deadlines. getRejectedUntil checks
 * those deadlines before each upload, so a rejected path is skipped until its deadline passes.
 */
package com.valdanor.pinduoduo.apm.common.params;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.base.StateListener;
import com.valdanor.pinduoduo.apm.common.utils.EncryptUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUploader {
    /**
     * Upper bound on a server-supplied wait: 7 * 24 * 3600 = 604800 seconds. updateRejectPaths
     * clamps larger values down to it.
     */
    public static long maxRetryInterval = 7 * 24 * 3600L; // unit: seconds

    public static void upload(JSONObject content,
                              StateListener stateListener,
                              boolean useBackupUrl) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        String cipherText = "";

        // An OutOfMemoryError leaves cipherText empty, so the check below ends the upload quietly
        // and no listener callback fires.
        try {
            cipherText = EncryptUtils.encrypt(content.toString());
        } catch (OutOfMemoryError ignore) {

        }

        if (TextUtils.isEmpty(cipherText)) {
            PapmLogger.logInfo("Papm.Uploader.Wrapper", "block encrypt is empty error leave");
            return;
        }

        // Last 20 characters of the ciphertext, used only in the log line below. The ciphertext
        // must be at least 20 characters long at this point.
        final String tag = cipherText.substring(cipherText.length() - 20);
        byte[] data = cipherText.getBytes(Charset.forName("UTF-8"));
        String id = "";
        String userAgent = "";
        String internalNo = "";

        // If "content" or "id" is missing, the catch logs it and the remaining fields stay empty
        // strings. "appBase", "otherData", "ua" and "internalNo" are optional lookups.
        try {
            JSONObject paramJson = content.getJSONObject("content");
            id = (String) paramJson.get("id");

            JSONObject appBase = paramJson.optJSONObject("appBase");
            if (appBase != null) {
                JSONObject addUpload = appBase.optJSONObject("otherData");
                if (addUpload != null) {
                    userAgent = addUpload.optString("ua");
                }
                internalNo = appBase.optString("internalNo");
            }

        } catch (JSONException e) {
            PapmLogger.logInfo("Papm.Uploader.Wrapper", Log.getStackTraceString(e));
        }

        PapmLogger.logInfo("Papm.Uploader.Wrapper", "quickReportData2Server internalNo: " + internalNo);

        // A user agent carried in the report is preferred. The platform's own user agent is used
        // only when the report has none.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = logger.getUserAgent();
        }

        String reportUrl = logger.getReportUrl(useBackupUrl);

        // getRejectedUntil returns a deadline in epoch seconds, or -1 when there is none. For
        // example, with a stored deadline of 1000 and a current time of 999500 ms, 999 < 1000, so
        // the upload is skipped and no listener is told.
        if (getRejectedUntil(reportUrl) > logger.getTimeMillis() / 1000) {
            PapmLogger.logInfo("Papm.Uploader.Wrapper", "retry time is not yet reached, return");
            return;
        }

        OutputStream reportOut = null;

        try {
            PapmLogger.logInfo("Papm.Uploader.Wrapper", "quickCallUpload id: " + id
                    + " ,url: " + reportUrl + " ,tag: " + tag + " ,size: " + data.length);
            URL url = new URL(reportUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(true);
            connection.addRequestProperty("platform", "android");
            connection.addRequestProperty("Content-Type", "text/plain");
            connection.addRequestProperty("User-Agent", userAgent);
            connection.addRequestProperty("X-Mmr-Id", id);
            connection.addRequestProperty("Data-Length", String.valueOf(data.length));
            connection.connect();

            reportOut = connection.getOutputStream();
            reportOut.write(data);

            // getResponseCode waits for the server to answer. The body is then taken only from the
            // error stream, so for 200 it is usually "" (readStream maps a null stream to "").
            int code = connection.getResponseCode();
            String content2 = readStream(connection.getErrorStream());

            PapmLogger.logInfo("Papm.Uploader.Wrapper", "getResponseCode code: " + code);

            // 512 counts as delivered: the listener gets onFinish, and the response body refreshes
            // the stored reject list.
            if (code == 200 || code == 512) {
                PapmLogger.logInfo("Papm.Uploader.Wrapper", "quickCallUpload id: " + id + " success");

                if (code == 512) {
                    updateRejectPaths(content2);
                }
                if (stateListener != null) {
                    stateListener.onFinish();
                }
            } else {
                PapmLogger.logInfo("Papm.Uploader.Wrapper", "quickCallUpload id: " + id + " fail");
                if (stateListener != null) {
                    stateListener.onError(code, content2);
                }
            }

            connection.disconnect();

        } catch (Throwable tr) {
            if (stateListener != null) {
                stateListener.onError(-1, tr.getMessage());
            }
            PapmLogger.logDebugWithThrowable("Papm.Uploader.Wrapper", "", tr);
        } finally {
            if (reportOut != null) {
                try {
                    reportOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks, closes it, and decodes the bytes
     * with the platform default charset. Returns "" for a null stream and null if reading throws.
     */
    public static String readStream(InputStream inStream) {

        String result = "";
        if(inStream == null) {
            return result;
        }

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.close();
            inStream.close();
            byte[] data = outStream.toByteArray();
            result = new String(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    private static long getRejectedUntil(String url) {
        String rejectPaths = PapmCore.getInstance().getDefaultPrefs().getString("reject_host_paths", "");

        if (TextUtils.isEmpty(rejectPaths)) {
            return -1;
        }

        try {
            JSONObject rejectInfo = new JSONObject(rejectPaths);
            URL u = new URL(url);
            return rejectInfo.optLong(u.getHost() + u.getPath(), -1);

        } catch (Throwable tr) {
            PapmLogger.logWarnWithThrowable("Papm.Uploader.Wrapper", "", tr);
        }

        return -1;
    }

    /**
     * Expects a body of the form {"reject_host_paths": {"host/path": seconds, ...}}. Each value
     * becomes an absolute deadline: 900 at now = 1700000000 gives 1700000900. A value of 1000000
     * is first clamped to 604800. The rewritten object replaces the stored one, so paths absent
     * from this response lose their old deadline.
     */
    private static void updateRejectPaths(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        try {
            JSONObject rejectInfo = new JSONObject(content);
            JSONObject newRejectInfo = rejectInfo.optJSONObject("reject_host_paths");

            if (newRejectInfo == null) {
                return;
            }

            Iterator<String> keys = newRejectInfo.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // A non-numeric value reads as 0, which makes its deadline "now", so there is
                // effectively no wait.
                long rejectUntil = newRejectInfo.optLong(key);
                if (rejectUntil >= maxRetryInterval) {
                    rejectUntil = maxRetryInterval;
                }

                newRejectInfo.put(key, rejectUntil + PapmCore.getInstance().getLogger().getTimeMillis() / 1000);
            }

            // commit writes synchronously, so the next getRejectedUntil call sees the new
            // deadlines.
            PapmCore.getInstance().getDefaultPrefs().edit().
                    putString("reject_host_paths", newRejectInfo.toString()).commit();

        } catch (Throwable tr) {
            PapmLogger.logWarnWithThrowable("Papm.Uploader.Wrapper", "", tr);
        }
    }
}
