/*
 * Implements the foundation's app-level tools from package metadata, package info, the APK
 * signature block and the provider given at init. The constructor registers an activity lifecycle
 * callback at once and shares its listener list with it, so foreground state and visibility
 * listeners work from then on. Most other values sit in a cached supplier or a Valuable and are
 * read on first use. Each lookup falls back to a fixed default, such as an empty Bundle, "", -1,
 * "0.0.0", 0 or "UNKNOWN", instead of throwing.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;
import com.valdanor.pinduoduo.arch.foundation.function.EFunction;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.util.ZipUtil;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import okio.Buffer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class AppToolsImpl extends BaseAppToolsImpl {
    /**
     * Keys of the custom blocks read from the signature block; the BASIC_ID block holds JSON and
     * the DYNAMIC_ID block holds a length-prefixed string.
     */
    private static int BASIC_ID = 419652935, DYNAMIC_ID = 677589269;
    private static final String KEY_SUBTYPE = "volantis.subtype";
    private static final String KEY_INTERNAL_NO = "volantis.internalNo";

    private final Application app;
    private final FoundationLifecycleCallback lifecycleCallback;
    private final List<AppStateListener> appStateListeners;
    private final Supplier<String> versionName;
    private final Supplier<Integer> versionCode;
    private final Supplier<Bundle> metaData;
    private final Supplier<String> subtype;
    private final Supplier<Long> internalNo;
    private final Supplier<String> processName;

    private final Valuable<JSONObject> basic;
    private final Valuable<String> dynamic;
    private final Foundation.InitProvider provider;

    public AppToolsImpl(Foundation.InitCallback callback, Application app, Foundation.InitProvider provider) {
        this.app = app;
        this.provider = provider;
        // Copy-on-write so listeners can be added or removed while the lifecycle callback is
        // iterating the list.
        appStateListeners = new CopyOnWriteArrayList<>();
        lifecycleCallback = new FoundationLifecycleCallback(appStateListeners);
        app.registerActivityLifecycleCallbacks(lifecycleCallback);
        Valuable<ApplicationInfo> appInfo = Valuable.call(() -> app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA));
        Valuable<PackageInfo> pi = Valuable.call(() -> app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        // Falls back to Bundle.EMPTY when the application info lookup fails or carries no
        // metadata, so callers never get null.
        metaData = Functions.cache(() -> {
            Bundle m = null;
            try {
                m = appInfo.get().metaData;
            } catch (Exception e) {
                //ignored
            }
            if (m == null) {
                m = Bundle.EMPTY;
            }
            return m;
        });
        subtype = Functions.cache(() -> metaData().getString(KEY_SUBTYPE, ""));
        // Yields -1 when the key is missing, empty, or not a number once its last character is
        // cut; e.g. "123a" gives 123, while "7" leaves an empty string that fails to parse and
        // gives -1.
        internalNo = Functions.cache(() -> {
            String no = metaData().getString(KEY_INTERNAL_NO);
            long longNo;
            if (TextUtils.isEmpty(no)) {
                longNo = -1;
            } else {
                try {
                    // the last character is not part of the number
                    longNo = Long.parseLong(no.substring(0, no.length() - 1));
                } catch (RuntimeException r) {
                    longNo = -1;
                }
            }
            return longNo;
        });
        // On failure the error is reported through the init callback and an empty array is used,
        // so basic and dynamic fall back to their defaults.
        Valuable<SparseArray<Buffer>> v2 = Valuable.call(() -> ZipUtil.findCustomIdsInSignatureV2(app.getApplicationInfo().sourceDir))
                .onErrorResume((e) -> {
                    callback.onException("Find SignatureV2 IDs failed", e);
                    return new SparseArray<>();
                });
        basic = v2.map((EFunction<SparseArray<Buffer>, JSONObject>) (array) -> {
            Buffer info = array.get(BASIC_ID);
            if (info != null) {
                // Reading consumes the Buffer's bytes, which are parsed as UTF-8 JSON.
                return new JSONObject(info.readUtf8());
            }
            return new JSONObject();
        }).forever();
        dynamic = v2.map((EFunction<SparseArray<Buffer>, String>) (array) -> {
            Buffer info = array.get(DYNAMIC_ID);
            if (info != null) {
                // The first four bytes, read little-endian, give the length of the UTF-8 string
                // that follows; readIntLe has already consumed them, so size() is the remaining
                // byte count. E.g. a 10-byte block leaves 6 bytes: length 6 returns them, length 7
                // gives "".
                long version = info.readIntLe();
                if (version <= info.size()) {
                    return info.readUtf8(version);
                }
            }
            return "";
        }).forever();
        // Sets the inherited channelV2 field from the "channel" key, or "UNKNOWN" when the key is
        // absent.
        channelV2 = basic.map((json) -> json.optString("channel", "UNKNOWN")).forever();
        versionName = Functions.cache(() -> {
            // A non-null provider value wins; otherwise PackageInfo.versionName is used, with
            // "0.0.0" when it is null or the lookup fails.
            String v = provider.versionName();
            if (v != null) {
                return v;
            }
            //noinspection ConstantConditions
            return pi.map((EFunction<PackageInfo, String>) info -> info.versionName == null ? "0.0.0" : info.versionName).onErrorReturn("0.0.0").get();
        });
        versionCode = Functions.cache(() -> {
            // A negative provider value, such as the default -1, means unset, so
            // PackageInfo.versionCode is used, or 0 if the lookup fails.
            int v = provider.versionCode();
            if (v >= 0) {
                return v;
            }
            return pi.map((EFunction<PackageInfo, Integer>) info -> info.versionCode).onErrorReturn(0).get();
        });
        processName = Functions.cache(() -> {
            String pn = Utils.getProcessName(app);
            return TextUtils.isEmpty(pn) ? "UNKNOWN" : pn;
        });
    }

    @Override
    public String deviceId() {
        String s = provider.pddId();
        return s == null ? "" : s;
    }

    @Override
    public String packageName() {
        return app.getPackageName();
    }

    @Override
    public Bundle metaData() {
        return metaData.get();
    }

    @Override
    public String subtype() {
        return subtype.get();
    }

    @Override
    public long internalNo() {
        return internalNo.get();
    }

    @Override
    public String versionName() {
        return versionName.get();
    }

    @Override
    public int versionCode() {
        return versionCode.get();
    }

    @Override
    public <T> T systemService(String name) {
        // Unchecked cast: a requested type that does not match the service fails with
        // ClassCastException where the result is assigned.
        return (T) SensitiveApiGuard.getSystemService(app, name);
    }

    @Override
    public String processName() {
        return processName.get();
    }

    @Override
    public boolean isForeground() {
        // True while at least one activity is between started and stopped.
        return lifecycleCallback.getVisibleActivityCount() > 0;
    }

    @Override
    public Valuable<String> dynamicPackagingInfo() {
        return dynamic;
    }

    @Override
    public void addAppStateListener(AppStateListener listener) {
        appStateListeners.add(listener);
    }

    @Override
    public void removeAppStateListener(AppStateListener listener) {
        appStateListeners.remove(listener);
    }
}
