/*
 * Serves AB switch values built into the app, as a Function from a key to a Supplier of Boolean.
 * The map and the version come from PresetAbMap, with production or test data chosen by
 * Foundation's environment, and each is wrapped in Functions.cache. Loading the map also fills the
 * static uid and mall-id key sets, so getAb reads the map before it checks uidAbKeys. Keys in
 * uidAbKeys give null while no uid is logged in, and keys missing from the map give null.
 */
package com.valdanor.pinduoduo.arch.config.internal.abtest;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.apt.ab.PresetAbMap;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PresetAbFunction implements Function {
    private static final String TAG = "RemoteConfig.PresetABFunction";

    /**
     * Static and reassigned only when the map loads with entries; until then both are empty sets.
     */
    private static Set<String> uidAbKeys = new HashSet<>();
    private static Set<String> mallIdAbKeys = new HashSet<>();
    /**
     * Counts getAb calls so that only the first eleven (counts 0 through 10) are logged.
     */
    private final AtomicInteger readCount = new AtomicInteger(0);
    /**
     * Map loader: an empty PresetAbMap result, or any throwable (which is logged and reported),
     * yields an empty map, and in both cases the key sets keep their previous values.
     */
    private Supplier<Map<String, Boolean>> presetAbMap =
            Functions.cache(new Supplier<Map<String, Boolean>>() {
                @Override
                public Map<String, Boolean> get() {
                    trueSupplier = new Supplier<Boolean>() {
                        @Override
                        public Boolean get() {
                            return true;
                        }

                    };

                    long t0 = System.currentTimeMillis();
                    try {
                        boolean isProd = Foundation.instance().environment().isProd();
                        Map<String, Boolean> abMap = isProd ? PresetAbMap.getAbMap() : PresetAbMap.getTestAbMap();
                        if (!abMap.isEmpty()) {
                            if (!isProd) {
                                uidAbKeys = PresetAbMap.getTestUidAbKeys();
                                mallIdAbKeys = PresetAbMap.getMallIdAbKeys();
                            } else {
                                uidAbKeys = PresetAbMap.getUidAbKeys();
                                mallIdAbKeys = PresetAbMap.getTestMallIdAbKeys();
                            }

                            long t1 = System.currentTimeMillis();
                            // Milliseconds taken to fetch the map, logged and reported under
                            // ab-buildin-new.
                            long diff = t1 - t0;
                            Logger2.info(TAG, "preset ab get from map: " + diff + " size: " + abMap.size() + " uidTypeSet size: "+uidAbKeys.size());

                            ReportUtils.reportCostTime("ab-buildin-new", diff);
                            return abMap;
                        }
                    } catch (Throwable throwable) {
                        Logger2.warn(TAG, "PresetABFunction supplier exception ", throwable);
                        ConfigErrorReporter.report(ConfigErrorCode.PresetParseError.errorCode, "PresetABFunction parse failed " + throwable.getMessage());
                    }
                    return Collections.emptyMap();
                }
            });


    /**
     * Version of the preset data for the same environment. Unlike the map loader it has no
     * try/catch, so a throw from PresetAbMap reaches the caller.
     */
    private Supplier<Long> presetVersion =
            Functions.cache(new Supplier<Long>() {
                @Override
                public Long get() {
                    long t0 = System.currentTimeMillis();
                    boolean isProd = Foundation.instance().environment().isProd();
                    long ver = isProd ? PresetAbMap.getOnlineVersion() : PresetAbMap.getTestVersion();
                    long diff = System.currentTimeMillis() - t0;
                    Logger2.info(TAG, "PresetABVer cost time: " + diff);
                    ReportUtils.reportCostTime("ab-ver-parse", diff);
                    return ver;
                }
            });

    private static Supplier<Boolean> trueSupplier;

    @Override
    public Object apply(Object input) {
        // Casts the input to String, so a non-String input throws ClassCastException.
        return getAb((String) input);
    }

    public PresetAbFunction(Application application) {

    }

    public Supplier<Long> getPresetVersion() {
        return presetVersion;
    }

    /**
     * Returns a constant supplier for the preset value, or null when there is no preset. Example:
     * a key in uidAbKeys with value true returns null while the uid is empty, and a supplier of
     * true once a uid is set.
     */
    public Supplier<Boolean> getAb(String key) {
        if (readCount.getAndIncrement() <= 10) {
            Logger2.info(TAG, "Read ab: %s. isMainThread: %s", key, Looper.getMainLooper() == Looper.myLooper());
        }
        // Reading presetAbMap first triggers the map load on first use, and that load fills
        // uidAbKeys for the check below.
        Boolean val = presetAbMap.get().get(key);

        // 按UID分桶的实验，未登录时不使用预置值
         if (uidAbKeys.contains(key) ) {
             boolean isLogin = !TextUtils.isEmpty(RemoteConfig.getProvider().getUid());
             if (!isLogin) {
                 return null;
             }
         }

        return val == null ? null : Functions.just(val);
    }

    /**
     * The same map that getAb reads; it is empty if loading failed or found no entries.
     */
    public Map<String, Boolean> getPresetAbMap() {
        return presetAbMap.get();
    }

    public Set<String> getUidAbKeys() {
        return uidAbKeys;
    }
}
