/*
 * Keeps one shared map from an integer wakelock type to its longest allowed time in milliseconds,
 * and fills it lazily on the first call that finds it empty. It puts eight defaults in first, then
 * replaces the whole map with the JSON from the experiment value when that parses to a non-empty
 * map. On a parse error the defaults stay in place.
 */
package com.valdanor.basiccomponent.titan;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;

import java.util.HashMap;

public class TitanExperimentManager {

    public static final String TAG = "TitanExperimentManager";
    /**
     * The field is volatile because the experiment result replaces the reference itself rather
     * than being merged into the existing map.
     */
    private static volatile HashMap<Integer, Integer> wakeLockTimeMap = new HashMap();

    public static HashMap<Integer, Integer> getWakelockMaxtimeMap() {
        // The empty check is the only init guard; both the defaults and an accepted experiment map
        // are non-empty, so later calls return the cached map directly.
        if (wakeLockTimeMap.isEmpty()) {
            //初始化，默认各类型wakelock最长时间(ms)
            wakeLockTimeMap.put(1, 1000);
            wakeLockTimeMap.put(2, 500);
            wakeLockTimeMap.put(3, 3000);
            wakeLockTimeMap.put(4, 30000);
            wakeLockTimeMap.put(5, 1000);
            wakeLockTimeMap.put(6, 1000);
            wakeLockTimeMap.put(7, 500);
            wakeLockTimeMap.put(8, 30000);
            String hashMapStr = AbTestManager.getExpInstance().getExpValue("exp_wakelock_time_map_6190", "");
            Logger2.info(TAG, "getWakelockMaxtimeMap exp value:" + hashMapStr);
            if (!TextUtils.isEmpty(hashMapStr)) {
                try {
                    // Replacement is wholesale: a value of {"1":2000} gives the map {1=2000}, so
                    // types 2 to 8 are no longer present at all.
                    HashMap<Integer, Integer> tmpMap = new Gson().fromJson(hashMapStr, new TypeToken<HashMap<Integer, Integer>>() {
                    }.getType());
                    if (tmpMap != null && !tmpMap.isEmpty()) {
                        wakeLockTimeMap = tmpMap;
                    }
                } catch (Exception e) {
                    // The defaults put above remain in the map, because the reference is swapped
                    // only after a successful, non-empty parse.
                    Logger2.error(TAG, "parse exp value error:" + e);
                }
            }
            Logger2.info(TAG, "getWakelockMaxtimeMap init map:" + wakeLockTimeMap);
        }
        return wakeLockTimeMap;
    }
}
