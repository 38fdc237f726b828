/*
 * Checks a caller-supplied business id against a fixed list of names. setBusinessId acts only on
 * ids that are non-null and missing from that list. With the performance monitor enabled it throws
 * ArithmeticException from a division by zero; otherwise it logs the calling stack and reports the
 * id through CameraReporter.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;

public class CameraBizUtil {

    /**
     * Null ids and registered ids do nothing. The id is never stored anywhere.
     */
    public static void setBusinessId(String businessId) {
        if (businessId != null && !isRegisteredBusinessId(businessId)) {
            if (PerfMonitorShell.getInstance().isEnabled()) {
                // 未注册的业务id直接崩溃暴露问题
                int a = 1 / 0;
            } else {
                Logger2.debug("CameraBizUtil", "setBusinessId unregistered, stack trace is ", new Throwable());
                CameraReporter.reportIllegalBizEvent(businessId);
            }
        }
    }

    /**
     * Matching is exact and case-sensitive, so "QR_SCAN" or " qr_scan" counts as unregistered, and
     * null returns false.
     */
    public static boolean isRegisteredBusinessId(String businessId) {
        if (businessId == null) return false;
        if ("pdd_capture".equals(businessId) || "magic_video".equals(businessId) || "pdd_live_publish".equals(businessId)
                || "publish_cover".equals(businessId) || "pdd_mix_capture".equals(businessId)
                || "live_audience_mic".equals(businessId) || "comment".equals(businessId) || "face_anti_spoofing".equals(businessId)
                || "face_recog_v1".equals(businessId)|| "face_recog_v2".equals(businessId) || "face_recog".equals(businessId) || "image_search".equals(businessId)
                || "qr_scan".equals(businessId) || "app_chat".equals(businessId) || "wallet_ocr".equals(businessId)
                || "timeline_magic_photo".equals(businessId) || "timeline_mood_video".equals(businessId) || "timeline_topic".equals(businessId)
                || "common_camera".equals(businessId) || "merchant".equals(businessId) || "station_ocr".equals(businessId)) {
            return true;
        }

        return false;
    }


}
