/*
 * Logs config-update failures and sends each one as a tracker event. Every public entry funnels
 * into the four-argument report, which logs first and then builds an event with count 30504, the
 * error code as page id, the application context and the tags, and sends it. A patch failure first
 * passes through reportDiffFail. That method skips the first such failure per app version name by
 * writing a marker into the provider's config store, and reports only later ones.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.ReportBuilder;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigException;
import com.valdanor.pinduoduo.arch.config.mango.model.UpgradeEntity;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConfigErrorReporter {
    /**
     * For example, after an update to version name V, the first patch failure finds no
     * KEY_IGNORE_FIRST_DIFF_FAIL_V record, writes "true" and returns unreported. The next failure
     * finds the record and reports PatchFailure with the entity's tags. The error log above the
     * check runs for every failure, including the skipped one.
     */
    private static void reportDiffFail(UpgradeEntity upgradeEntity, String error) {
        Logger2.error("RemoteConfig.MReporter", "Diff fail. " + (error != null ? error: ""));
        ConfigStore provider = ConfigInitializer.getProvider();
        // ignore first diff fail when version updated.
        String versionName = Foundation.instance().appTools().versionName();
        String record = provider.getStringOr("KEY_IGNORE_FIRST_DIFF_FAIL_" + versionName, null);
        if (TextUtils.isEmpty(record)) {
            Logger2.info("RemoteConfig.MReporter", "Ignore first diff fail for " + versionName);
            provider.putString("KEY_IGNORE_FIRST_DIFF_FAIL_" + versionName, "true");
            return;
        }

        report(ConfigErrorCode.PatchFailure.errorCode, error, null,
                upgradeEntity != null ? upgradeEntity.toReportMap() : null);
    }

    public static void reportDiff(final ConfigException e, UpgradeEntity upgradeEntity) {
        // Only PatchFailure gets the first-failure skip; any other code is reported at once. e
        // must be non-null because its fields are read directly.
        if (e.errorCode == ConfigErrorCode.PatchFailure) {
            reportDiffFail(upgradeEntity, e.message);
            return;
        }

        report(e.errorCode.errorCode,
                e.message,
                null,
                upgradeEntity != null ? upgradeEntity.toReportMap() : null
        );
    }

    public static void reportVersionSaveError(String fromWhere, String newVersion, String oldVersion) {
        Map<String, String> tags = new HashMap<>();
        tags.put("eventType", fromWhere);
        tags.put("newVersion", newVersion);
        tags.put("oldVersion", oldVersion);

        // The three version labels travel as tags, while the message combines fromWhere with fixed
        // text.
        report(ConfigErrorCode.MMKVStoreVerErr.errorCode, fromWhere + " save mmkv version error", tags);
    }

    public static void report(int errorCode, String errorMsg) {
        report(errorCode, errorMsg, null, null);
    }

    public static void report(int errorCode, String errorMsg, Map<String, String> tags) {
        report(errorCode, errorMsg, null, tags);
    }

    public static void report(int errorCode, String errorMsg, String pageUrl, Map<String, String> tags) {
        // A null message is logged as an empty string so the format never prints "null".
        Logger2.error("RemoteConfig.MReporter", "ErrorCode: %s; errorMsg %s", errorCode, errorMsg != null ? errorMsg : "");
        // Null tags become an empty map, so setTags never receives null.
        ReportBuilder builder = TrackerManager.createBuilder()
                .setCount(30504)
                .setPageId(errorCode)
                .setContext(PddActivityThread.getApplication())
                .setTags(tags == null ? Collections.<String, String>emptyMap() : tags);
        // A null or empty message is left off entirely, and a non-empty one travels in the user id
        // field. The page URL is treated the same way below.
        if (!TextUtils.isEmpty(errorMsg)) {
            builder.setUserId(errorMsg);
        }

        if (!TextUtils.isEmpty(pageUrl)) {
            builder.setPageUrl(pageUrl);
        }

        builder.send();
    }
}
