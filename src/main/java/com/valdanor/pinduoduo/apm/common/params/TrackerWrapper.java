/*
 * Gathers app and device fields into string maps and uploads one metrics record per call.
 * uploadThunderData builds a ReportData from the caller's maps, with null pairs removed, and
 * serializes it. It rejects the result if it is empty or larger than 32768 bytes. makeReportData
 * parses those bytes back, wraps the record as the only sample of a MetricsData, then serializes
 * and gzips it. uploadPbData POSTs the compressed bytes and reports success only for a 2xx reply.
 * Failures caught along this path are logged or printed and become a false result.
 */
package com.valdanor.pinduoduo.apm.common.params;

import com.melnodex.tuanzhang.network.host.TestHostConfig;
import android.os.Build;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.proto.MetricsProto;
import com.valdanor.pinduoduo.apm.common.proto.ReportProto;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfo;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class TrackerWrapper {
    /**
     * Builds a fresh 15-entry map on each call from the core's PlatformInfo, DeviceInfo and Build
     * constants. Values go in exactly as returned, and HashMap keeps a null value. root_flag is
     * the text "true" or "false".
     */
    public static Map<String, String> getCommonParams() {
        PlatformInfo ext = PapmCore.getInstance().getLogger();
        String appVersion = ext.getAppVersion();
        String channel = ext.getChannelName();
        String appId = ext.getAppId();
        String currentUaString = ext.getUserAgent();

        Map<String, String> map = new HashMap();
        map.put("app_id", appId);
        map.put("brand", AppUtils.getBrand());
        map.put("channel", channel);
        map.put("cpu_arch", Build.CPU_ABI);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", ext.getDeviceModel());
        map.put("network", NetUtils.getNetworkType());
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("rom", Build.DISPLAY);
        map.put("ua", currentUaString);
        map.put("app_version", appVersion);
        map.put("internal_no", DeviceInfo.getInstance().getInternalNo());
        map.put("root_flag", String.valueOf(DeviceInfo.getInstance().isRooted()));
        map.put("device_id", DeviceInfo.getInstance().getDeviceId());
        map.put("uid", ext.getUid());
        return map;
    }

    /**
     * Returns three summary fields, or an empty map when the core has no PlatformInfo.
     * primary_os_version is the numeric API level as text, for example "30", not the release name
     * that getCommonParams stores under os_version.
     */
    public static Map<String, String> getSummaryParams() {
        PlatformInfo ext = PapmCore.getInstance().getLogger();

        Map<String, String> map = new HashMap<>();
        if (ext != null) {
            map.put("app_id", ext.getAppId());
            map.put("phone_type", ext.getDeviceModel());
            map.put("primary_os_version", String.valueOf(Build.VERSION.SDK_INT));
        }

        return map;
    }

    /**
     * groupId becomes the record's name as decimal text (1001 gives "1001"), and the current
     * wall-clock millis become its timestamp. props go to props, extras to extras and metrics to
     * floats. A null map leaves its field empty. Returns false without any network call when
     * building throws or the bytes fail the size checks; otherwise returns what uploadPbData
     * reports.
     */
    public static boolean uploadThunderData(long groupId, Map<String, String> props, Map<String, String> extras, Map<String, Float> metrics) {
        PapmLogger.logInfo("Papm.TrackerWrapper", "makeThunderDataAndUpload.");
        byte[] rawData = null;
        try {
            ReportProto.ReportData.Builder reportDataBuild = ReportProto.ReportData.newBuilder()
                    .setTimestamp(System.currentTimeMillis())
                    .setName(String.valueOf(groupId));

            if (props != null) {
                reportDataBuild.putAllProps(removeNullValues(props));
            }

            if (extras != null) {
                reportDataBuild.putAllExtras(removeNullValues(extras));
            }

            if (metrics != null) {
                reportDataBuild.putAllFloats(removeNullValues(metrics));
            }

            rawData = reportDataBuild.build().toByteArray();

            if(rawData == null || rawData.length == 0) {
                PapmLogger.logInfo("Papm.TrackerWrapper", "groupId:" + groupId + ", pb serialize is empty");
                return false;
            }

            // The limit applies to the uncompressed record: 32768 bytes passes and 32769 is
            // rejected.
            if(rawData.length > 32768) {
                PapmLogger.logInfo("Papm.TrackerWrapper", "groupId:" + groupId + ", pb serialize is too large");
                return false;
            }
        } catch (Throwable throwable) {
            PapmLogger.logInfo("Papm.TrackerWrapper", "groupId:" + groupId + ", pb serialize occur throwable, throwable is " + throwable.toString());
            return false;
        }

       return uploadPbData(makeReportData(rawData));
    }

    /**
     * Sends data as one POST body with 10-second connect and read timeouts; the gzip
     * Content-Encoding header matches makeReportData's output. A null data returns false at once.
     * The result is true only when the status passes isSuccessCode; otherwise it stays false. The
     * finally block runs on every path, including the early return.
     */
    private static boolean uploadPbData(byte[] data) {
        if (data == null) {
            return false;
        }

        boolean ok = false;
        HttpURLConnection connection = null;
        OutputStream os = null;
        try {
            PapmCore.getInstance().getApplication();
            String uaString = PapmCore.getInstance().getLogger().getUserAgent();

            // The setting tz.test.host (host:port) points the metrics at a server on this machine.
            URL url = new URL(TestHostConfig.originOr("https://apm.example") + "/api/cmt/zeus");

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(true);
            connection.addRequestProperty("platform", "android");
            connection.addRequestProperty("Content-Type", "application/octet-stream");
            connection.addRequestProperty("Content-Encoding", "gzip");
            connection.addRequestProperty("User-Agent", uaString);
            connection.connect();
            os = connection.getOutputStream();
            os.write(data);
            // Asking for the status code makes the connection finish the request with the written
            // body and wait for the reply, so it has to follow write.
            int code = connection.getResponseCode();
            PapmLogger.logInfo("Papm.TrackerWrapper", "uploadPBData response code is:" + String.valueOf(code));
            if (isSuccessCode(code)) {
                PapmLogger.logInfo("Papm.TrackerWrapper", "uploadPBData success.");
                ok = true;
                return ok;
            }
            PapmLogger.logInfo("Papm.TrackerWrapper", "uploadPBData fail.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ok;
    }

    /**
     * Returns the gzipped MetricsData holding the parsed record as its single sample. Null or
     * empty input, a parse failure (which leaves the sample count at 0) or any throwable while
     * building all yield null, which uploadPbData turns into false.
     */
    private static byte[] makeReportData(byte[] macroData) {
        if(macroData == null || macroData.length == 0) {
            PapmLogger.logInfo("Papm.TrackerWrapper", "makeReportData buffer is empty.");
            return null;
        }

        try {
            MetricsProto.MetricsData.MetricsDataBuilder builder = MetricsProto.MetricsData.newBuilder();
            try {
               builder.addSamples(ReportProto.ReportData.parseFrom(macroData));
            } catch (InvalidProtocolBufferException e) {
                // an unparsable payload leaves the builder without samples
            }
            if(builder.getSamplesCount() == 0) {
                return null;
            }
            return gzipCompress(builder.build().toByteArray());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Compresses data in memory into one complete gzip stream; returns null for null input or when
     * writing throws IOException.
     */
    private static byte[] gzipCompress(byte[] data) {
        if(data == null) return null;

        byte[] bytes = null;
        GZIPOutputStream gzipOutputStream = null;
        try {
           ByteArrayOutputStream bos = new ByteArrayOutputStream();
          gzipOutputStream = new GZIPOutputStream(bos);
          gzipOutputStream.write(data);
          // finish writes the remaining deflated data and the gzip trailer into bos; reading bos
          // before it would give a truncated stream.
          gzipOutputStream.finish();
          bytes = bos.toByteArray();
        } catch (IOException e){
          e.printStackTrace();
        }
        finally {
            try {
                if(gzipOutputStream !=null){
                    gzipOutputStream.close();
                }
            } catch (IOException e) {
                // a failed close is ignored
            }
        }

        return bytes;
    }

    /**
     * Copies map into a new HashMap, skipping and logging each entry whose key or value is null;
     * the input map is left as it was. For example, {a=1, b=null} gives {a=1} and logs (b,null).
     */
    private static <K, V> Map<K, V> removeNullValues(Map<K, V> map) {
        Map<K, V> result = new HashMap<>();
        for (Map.Entry<K, V> kvEntry : map.entrySet()) {
            if (kvEntry.getKey() == null || kvEntry.getValue() == null) {
                PapmLogger.logInfo("Papm.TrackerWrapper", "removeNullValuePair, (" + kvEntry.getKey() + "," + kvEntry.getValue() + ")");
                continue;
            }
            result.put(kvEntry.getKey(), kvEntry.getValue());
        }
        return result;
    }

    /**
     * Accepts the 2xx range only: 200 and 299 pass, while 199 and 300 (HTTP_MULT_CHOICE) fail.
     */
    public static boolean isSuccessCode(int statusCode) {
        return statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }
}
