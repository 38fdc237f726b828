package com.melnodex.tuanzhang.base.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valdanor.logger.Logger2;

/**
 * The number on the app's launcher icon, on launchers that take one (Huawei's badge provider).
 */
public final class BadgeUtils {
    private static final Uri HUAWEI_BADGE = Uri.parse("content://com.huawei.android.launcher.settings/badge/");

    private BadgeUtils() {
    }

    /** Sets the icon's number; 0 clears it. Other launchers ignore it. */
    public static void setBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("package", context.getPackageName());
        extras.putString("class", launch == null || launch.getComponent() == null ? "" : launch.getComponent().getClassName());
        extras.putInt("badgenumber", count);
        try {
            context.getContentResolver().call(HUAWEI_BADGE, "change_badge", null, extras);
        } catch (Exception e) {
            Logger2.info("BadgeUtils", "no badge provider: %s", e);
        }
    }
}
