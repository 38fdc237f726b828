/*
 * Decides from a retry count whether an upload retry should switch to a replacement IP. A lazily
 * built singleton reads a JSON strategy from UploadConfig once, and that strategy overrides the
 * default gap of 2 and offset of 1. isReplaceIpAvailable then answers true when the count modulo
 * the gap equals the offset.
 */
package com.valdanor.pinduoduo.common.upload.checksum;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;

public class IpControl {
    private int ipRetryGap = 2;
    private int ipRetryOffset = 1;


    private IpControl() {
        String strategyConfig = UploadConfig.getInstance().getIpStrategyConfig();
        if (!TextUtils.isEmpty(strategyConfig)) {
            // Any field missing from the JSON is parsed as 0 and overwrites its default.
            IpRetryConfig config = JsonFormatUtils.fromJson(strategyConfig, IpRetryConfig.class);
            if (config != null) {
                ipRetryGap = config.ipRetryGap;
                ipRetryOffset = config.ipRetryOffset;
                Logger2.debug("Galerie.Upload.IpControl", "get ipRetryGap:%d, ipRetryOffset:%d",
                        ipRetryGap, ipRetryOffset);
            }
        }
    }

    public static IpControl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the config is read then and
     * never again.
     */
    private static class InstanceHolder {
        private static final IpControl INSTANCE = new IpControl();
    }

    public boolean isReplaceIpAvailable(int retryTime) {
        boolean replaceIpAvailable = false;
        if (retryTime > 0) {
            try {
                // With the defaults, retries 1, 3 and 5 return true, and 2 and 4 return false. A
                // gap of 0 throws ArithmeticException, which is caught and logged, and the method
                // returns false.
                if (retryTime % ipRetryGap == ipRetryOffset) {
                    replaceIpAvailable = true;
                }
            } catch (Exception e) {
                Logger2.error("Galerie.Upload.IpControl","isReplaceIpAvailable exception:%s", e.toString());
            }
        }
        return replaceIpAvailable;
    }

    private static final class IpRetryConfig {
        @SerializedName("ipRetryGap")
        int ipRetryGap;
        @SerializedName("ipRetryOffset")
        int ipRetryOffset ;

    }

}
