package com.valdanor.pinduoduo.report;

import android.net.Uri;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.apm.common.proto.MetricsProto;
import com.valdanor.pinduoduo.apm.common.proto.ReportProto;
import com.valdanor.pinduoduo.basekit.util.GzipUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;

/**
 * Upload bodies for the collector's two non-PMM channels: the metrics channel (/api/cmt/zeus),
 * whose buffers hold ReportProto.ReportData and go out as one gzipped MetricsData, and the
 * tracking gif (a .gif path), whose buffers hold JSON objects and go out as one JSON array.
 */
public class ReportManager {
    private static final String TAG = "AppReport.ReportManager";

    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    public boolean isZeusUrl(String url) {
        return url != null && url.contains("/api/cmt/zeus");
    }

    public boolean isAcGifUrl(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        return path != null && path.endsWith(".gif");
    }

    /**
     * Buffers that do not parse are skipped; null when none is left.
     */
    public Object makeReportData(String url, ByteBuffer[] buffers, long totalSize, String messageType) {
        if (buffers == null) {
            return null;
        }
        if (isZeusUrl(url)) {
            MetricsProto.MetricsData.MetricsDataBuilder builder = MetricsProto.MetricsData.newBuilder();
            for (ByteBuffer buffer : buffers) {
                try {
                    builder.addSamples(ReportProto.ReportData.parseFrom(buffer.array()));
                } catch (InvalidProtocolBufferException e) {
                    Logger2.error(TAG, "makeReportData url:%s, e:%s", url, e.toString());
                }
            }
            return builder.getSamplesCount() == 0 ? null : GzipUtils.compress(builder.build().toByteArray());
        }
        JSONArray array = new JSONArray();
        for (ByteBuffer buffer : buffers) {
            try {
                array.put(new JSONObject(new String(buffer.array())));
            } catch (Exception e) {
                Logger2.error(TAG, "makeReportData url:%s, e:%s", url, e.toString());
            }
        }
        Logger2.info(TAG, "makeReportData url:%s, messageType:%s, totalSize:%d, count:%d", url, messageType, totalSize, array.length());
        return array.length() == 0 ? null : array.toString();
    }
}
