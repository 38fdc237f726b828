/*
 * Implements device tools by reading android.os.Build, system services fetched through the app
 * tools, and the init provider. The constructor fetches app tools at once, so creating device
 * tools also creates app tools. Most lookups turn a missing value or a caught exception into a
 * fixed fallback such as "none", "UNKNOWN" or false. The xInfo pair joins these values into one
 * query-style header value.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class DeviceToolsImpl implements DeviceTools {
    private final AppTools tools;
    private final Foundation.InitProvider provider;

    private final Supplier<Pair<String, String>> xInfo;

    public DeviceToolsImpl(Supplier<AppTools> appTools, Foundation.InitProvider provider) {
        tools = appTools.get();
        this.provider = provider;
        // Resolved once at construction: a null or empty provider appId falls back to the package
        // name.
        String appId = TextUtils.isEmpty(provider.appId()) ? tools.packageName() : provider.appId();
        // Not cached, so each call rebuilds the string and picks up the current network and
        // operator. Free-text values are URL-encoded, while appId, numbers, platform, network and
        // screen are appended as they are, e.g.
        // "...&platform=Android&osVersionCode=30...&screen=1080x2340".
        xInfo = () -> {
            String value = "deviceId=" + encode(tools.deviceId()) +
                    "&appId=" + appId +
                    "&model=" + encode(model()) +
                    "&brand=" + encode(brand()) +
                    "&platform=" + platform() +
                    "&osVersion=" + encode(oSVersion()) +
                    "&osVersionCode=" + android.os.Build.VERSION.SDK_INT +
                    "&channel=" + encode(tools.channelComposite()) +
                    "&network=" + simpleNetworkString() +
                    "&operator=" + encode(operator()) +
                    "&buildNo=" + tools.versionCode() +
                    "&version=" + encode(tools.versionName()) +
                    "&subType=" + encode(tools.subtype()) +
                    "&internalNo=" + Long.toString(tools.internalNo()) +
                    "&screen=" + resolution();
            return Pair.create("PDD-X-INFO", value);
        };
    }

    @Override
    public String simpleNetworkString() {
        // Catches any exception, so a missing service or permission reports "none", the same as
        // having no active network.
        try {
            //noinspection ConstantConditions
            NetworkInfo info = ((ConnectivityManager) tools.systemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return "wifi";
                    case ConnectivityManager.TYPE_MOBILE:
                        return "cellular";
                    default:
                        // Other network types use their lowercased type name; String.valueOf turns
                        // a null name into "null".
                        return String.valueOf(info.getTypeName()).toLowerCase();
                }
            }
            return "none";
        } catch (Exception e) {
            return "none";
        }
    }

    @Override
    public String operator() {
        try {
            // Only SecurityException is caught here; a null operator becomes "UNKNOWN".
            String op = SensitiveApiGuard.getSimOperator((TelephonyManager) tools.systemService(Context.TELEPHONY_SERVICE));
            return op == null ? "UNKNOWN" : op;
        } catch (SecurityException e) {
            return "UNKNOWN";
        }
    }

    private static String encode(String raw) {
        try {
            // UTF-8 is a standard charset, so the fallback to the raw string is not expected to
            // run.
            return URLEncoder.encode(raw, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return raw;
        }
    }

    @Override
    public String oSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String model() {
        return Build.MODEL;
    }

    @Override
    public String brand() {
        return Build.BRAND;
    }

    @Override
    public String resolution() {
        Display display = ((WindowManager) tools.systemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            DisplayMetrics dm = new DisplayMetrics();
            //noinspection deprecation
            display.getMetrics(dm);
            // Formats width by height in pixels, e.g. "1080x2340".
            return dm.widthPixels + "x" + dm.heightPixels;
        }
        return "UNKNOWN";
    }

    @Override
    public boolean isConnectedOrConnecting() {
        try {
            NetworkInfo info = ((ConnectivityManager) tools.systemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A denied permission is reported as not connected.
            return info != null && info.isConnectedOrConnecting();
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    @Deprecated
    public Pair<String, String> xInfo() {
        return xInfo.get();
    }

    @Override
    public String platform() {
        return "Android";
    }
}
