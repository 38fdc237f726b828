package com.melnodex.tuanzhang.base.storage;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valdanor.pinduoduo.appcontext.AppContext;

/**
 * The distribution channel, read once from the manifest's meta-data "channel".
 */
public final class ChannelUtils {
    private static String channel;

    private ChannelUtils() {
    }

    public static String getChannel() {
        if (channel == null) {
            String value = "";
            Application app = AppContext.getApplication();
            if (app != null) {
                try {
                    ApplicationInfo info = app.getPackageManager()
                            .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle meta = info.metaData;
                    if (meta != null && meta.get("channel") != null) {
                        value = String.valueOf(meta.get("channel"));
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            channel = value;
        }
        return channel;
    }
}
