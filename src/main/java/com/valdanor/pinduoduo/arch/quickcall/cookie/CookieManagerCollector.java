/*
 * Looks up a CookieJar per ModuleType, caching instances in moduleCookieJarMap; on a cache miss it
 * takes the class name registered in networkClassNameMap under the module type's string form and
 * instantiates that class by reflection.
 */
package com.valdanor.pinduoduo.arch.quickcall.cookie;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.Map;

import okhttp3.CookieJar;

public class CookieManagerCollector {


    /**
     * Keyed by ModuleType.toString(), not by the enum value, so registered keys must match that
     * string form.
     */
    static final Map<String, String> networkClassNameMap = new HashMap<>();

    static final Map<ModuleType, CookieJar> moduleCookieJarMap = new HashMap<>();

    public static CookieJar getCookieJar(final ModuleType moduleType) {
        CookieJar instance = moduleCookieJarMap.get(moduleType);
        if (instance == null) {
            instance = tryMakeCookieJarInstance(moduleType);
        }
        return instance;
    }


    private static CookieJar tryMakeCookieJarInstance(final ModuleType moduleType) {
        String cookieJarClassName = networkClassNameMap.get(moduleType.toString());
        if (TextUtils.isEmpty(cookieJarClassName)) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(cookieJarClassName);
            Object newInstance = clazz.newInstance();
            if (newInstance instanceof CookieJar) {
                CookieJar cookieJar = (CookieJar) newInstance;
                // Only a successful CookieJar is cached; a missing name, a failed load or a class
                // that is not a CookieJar yields null, and the next call tries again.
                moduleCookieJarMap.put(moduleType, cookieJar);
                return cookieJar;
            }
        } catch (Exception e) {
            Logger2.info("CookieManagerCollector", "make cookie manager instance error:" + e.getMessage());
        }
        return null;
    }


}
