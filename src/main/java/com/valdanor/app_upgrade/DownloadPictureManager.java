/*
 * Keeps a local copy of the upgrade picture in step with a remotely configured url and md5.
 * downloadPicture reads that configuration and skips the download when the file at the stored path
 * already has the expected md5. Otherwise it fetches the url into the app's files directory. The
 * stored path in UpgradeConfig changes only after a finished download whose md5 matches, so a file
 * that fails the check is never recorded. Download results go to StatsReporter under one event,
 * marked success or failed.
 */
package com.valdanor.app_upgrade;

import com.melnodex.tuanzhang.network.host.TestHostConfig;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.download.util.Md5Util;
import com.valdanor.pinduoduo.download.util.StatsReporter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DownloadPictureManager {
    /**
     * 下载升级图片，本地已有且md5一致时跳过
     */
    public static void downloadPicture(Context context) {
        Logger2.info("Upgrade.DownLoadPictureManager", "downloadPicture");
        // readPictureConfig falls back to a built-in url and md5 whenever no usable setting
        // exists, so config is not null here.
        final DownloadPictureManager.PictureConfig config = readPictureConfig();
        String filePath = UpgradeConfig.getInstance().getPicturePath();
        // With no stored path yet, the md5 check is skipped and the picture is fetched.
        if (!TextUtils.isEmpty(filePath)) {
            String md5 = Md5Util.computeMd5(new File(filePath));
            // A match means the picture on disk is current. A mismatch, for example after the
            // configured md5 changes, leads to a new download.
            if (config.md5.equals(md5)) {
                Logger2.info("Upgrade.DownLoadPictureManager", "had download");
                return;
            }
        }
        File dest;
        try {
            // Every download targets this one fixed file name in the app's files directory.
            String destFilePath = context.getApplicationContext().getFilesDir().getAbsolutePath()
                    + "/upgrade_picture.png";
            dest = new File(destFilePath);
        } catch (Exception e) {
            Logger2.info("Upgrade.DownLoadPictureManager", "createFile failed");
            return;
        }
        QuickCall.getBuilder(config.url).build().downloadTo(dest, new QuickCall.DownloadCallback() {

            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onError(IOException error) {
                Map<String, String> stats = new HashMap<>();
                stats.put("event", "downloadPicture");
                stats.put("result", "failed");
                // onProgress does nothing. Both outcomes are reported under the same event id and
                // told apart by the result entry.
                StatsReporter.report(10295L, null, stats, null, null);
            }

            @Override
            public void onComplete(final File file) {
                Map<String, String> stats = new HashMap<>();
                stats.put("event", "downloadPicture");
                stats.put("result", "success");
                // Reported as success once the transfer ends and before the md5 is checked, so a
                // reported success can still leave the stored path unchanged.
                StatsReporter.report(10295L, null, stats, null, null);
                final String md5 = Md5Util.computeMd5(file);
                if (config.md5.equals(md5)) {
                     UpgradeConfig.getInstance().setPicturePath(file.getAbsolutePath());
                }
            }
        });
    }

    private static DownloadPictureManager.PictureConfig readPictureConfig() {
        // The setting is expected to hold JSON with url and md5 fields; an empty string means it
        // is unset.
        String latestValue = ConfigManager.getInstance().getConfiguration("upgrade.upgrade_picture", "");
        String upgradePictureConfig;
        if (!TextUtils.isEmpty(latestValue)) {
            upgradePictureConfig = latestValue;
            Logger2.info("Upgrade.DownLoadPictureManager","[readUpgradePictureConfig] upgradePictureConfig:" + latestValue);
        } else {
            Logger2.info("Upgrade.DownLoadPictureManager","[readUpgradePictureConfig] null.");
            return new PictureConfig(imageHost() + "/upgrade_picture.png", "047D00CE52551DCEDC5F847B0665E022");
        }

        DownloadPictureManager.PictureConfig value;
        try {
            Type type = new TypeToken<PictureConfig>() {
            }.getType();
            Gson gson = Foundation.instance().resourceSupplier().safeGson().get();
            value = gson.fromJson(upgradePictureConfig, type);
        } catch (Exception e) {
            Logger2.info("Upgrade.DownLoadPictureManager","[readUpgradePictureConfig] 解析Json异常 upgradePictureConfig:" + String.valueOf(upgradePictureConfig));
            return new PictureConfig(imageHost() + "/upgrade_picture.png", "047D00CE52551DCEDC5F847B0665E022");
        }
        // Three cases return the same built-in default: no setting, JSON that fails to parse, and
        // JSON that parses to null, such as the literal null.
        if (value != null) {
            return value;
        }else {
            return new PictureConfig(imageHost() + "/upgrade_picture.png", "047D00CE52551DCEDC5F847B0665E022");
        }
    }

    /**
     * The host of the upgrade pictures. The setting tz.test.host (host:port) points it at a server
     * on this machine.
     */
    public static String imageHost() {
        return TestHostConfig.originOr("https://images.example");
    }

    /**
     * Gson fills url and md5 from the configuration JSON; the constructor is used only to build
     * the built-in default.
     */
    private static class PictureConfig implements Serializable {
        public final String url;
        public final String md5;

        public PictureConfig(String url, String md5) {
            this.url = url;
            this.md5 = md5;
        }
    }
}
