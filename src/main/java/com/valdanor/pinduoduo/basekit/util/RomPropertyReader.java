/*
 * Reads ROM properties. The reader is chosen at construction: before Android O it parses
 * build.prop under the system root directory; from O on it queries system properties. The file
 * reader keeps a process-wide cache of a fixed set of vendor keys, filled by the first reader that
 * finds it empty, and falls back to its own lazily loaded copy of the file for other keys. Each
 * create call builds a new reader, so that per-instance copy is not shared between calls.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.os.Build;
import android.os.Environment;
import android.os.PddSystemProperties;
import android.text.TextUtils;

import com.melvetor.android.common.netinfo.CloseUtils;
import com.valdanor.logger.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class RomPropertyReader {
    private final PropertyReader mPropertyReader;

    private RomPropertyReader() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.mPropertyReader = new BuildPropFileReader();
        } else {
            this.mPropertyReader = new SystemPropReader();
        }
    }

    public static RomPropertyReader create() {
        return new RomPropertyReader();
    }

    public String getProperty(String str) {
        return this.mPropertyReader.getProperty(str);
    }

    private static class BuildPropFileReader implements PropertyReader {
        /**
         * Holds only keys that had a value, so if none are found it stays empty and every new file
         * reader tries to fill it again.
         */
        private static volatile Map<String, String> sPropertiesCache = new ConcurrentHashMap<>();
        /**
         * Loaded on first use by this reader; after a failed read it holds an empty set, so this
         * reader does not read the file again.
         */
        private Properties mProperties;

        private BuildPropFileReader() {
            initCache();
        }

        @Override
        public String getProperty(String str) {
            // A cache miss reads this reader's copy of the file, which gives null for an absent
            // key.
            String cached = getCached(str);
            if (cached == null) {
                return loadBuildProp().getProperty(str);
            }
            return cached;
        }


        private Properties loadBuildProp() {
            Properties properties = this.mProperties;
            if (properties == null) {
                Properties properties2 = new Properties();
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
                    properties2.load(fileInputStream);
                } catch (Exception e) {
                    Logger2.info("getProperties", e);
                } finally {
                    CloseUtils.closeQuietly(fileInputStream);
                }
                this.mProperties = properties2;
                return properties2;
            }
            return properties;
        }

        /**
         * Emptiness is checked before and after taking the class lock, so concurrent first readers
         * fill the cache only once.
         */
        private void initCache() {
            if (sPropertiesCache.isEmpty()) {
                synchronized (BuildPropFileReader.class) {
                    if (sPropertiesCache.isEmpty()) {
                        fillCache();
                    }
                }
            }
        }

        private void fillCache() {
            Properties properties = loadBuildProp();
            for (String str : Arrays.asList("ro.miui.ui.version.name", "ro.build.version.emui", "ro.build.version.opporom", "ro.build.version.oplusrom", "ro.smartisan.version", "ro.vivo.os.version", "ro.miui.ui.version.code", "ro.miui.internal.storage", "ro.build.version.incremental")) {
                String property = properties.getProperty(str);
                // Only the emui key gets a second lookup in system properties when build.prop
                // lacks it.
                if (TextUtils.equals("ro.build.version.emui", str) && property == null) {
                    property = PddSystemProperties.get(str, null);
                }
                if (property != null) {
                    sPropertiesCache.put(str, property);
                }
            }
        }

        private String getCached(String str) {
            return sPropertiesCache.get(str);
        }
    }

    private static class SystemPropReader implements PropertyReader {
        private SystemPropReader() {
        }

        @Override
        public String getProperty(String str) {
            return PddSystemProperties.get(str);
        }
    }
}
