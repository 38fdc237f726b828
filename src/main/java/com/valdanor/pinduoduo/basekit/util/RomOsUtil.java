/*
 * Classifies the device ROM by probing vendor version properties in a fixed order, and after the
 * first probe caches the type and its version string in static fields, so later checks are plain
 * string comparisons. The vendor helpers compare against that cached type, while isMiui and
 * isColorOs read system properties directly on every call.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.os.Build;
import android.os.PddSystemProperties;
import android.text.TextUtils;

public class RomOsUtil {
    private static String romType;
    private static String romVersion;

    public static boolean isEmui() {
        return isRom("EMUI");
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(PddSystemProperties.get("ro.miui.ui.version.name"));
    }

    /**
     * BBK, like REALME below, can only come from the manufacturer fallback in isRom, so these
     * names match devices where every probed property was empty.
     */
    public static boolean isVivo() {
        return isRom("VIVO") || isRom("BBK");
    }

    public static boolean isOppo() {
        return isRom("OPPO") || isRom("REALME");
    }

    /**
     * Calls isRom only for its side effect of filling the cache; the result can still be null when
     * the stored display string was null.
     */
    public static String getRomVersion() {
        if (romVersion == null) {
            isRom("");
        }
        return romVersion;
    }

    /**
     * The first call decides: the first non-empty among the opporom, oplusrom, vivo, emui, miui
     * and smartisan keys wins, then a display string containing FLYME, then the upper-cased
     * manufacturer. The matching value, or Build.DISPLAY in the last two cases, becomes the
     * version. A device with only the emui key set caches EMUI, and later isRom("EMUI") returns
     * true without reading properties.
     */
    public static boolean isRom(String str) {
        String str2;
        if (romType != null) {
            return romType.equals(str);
        }
        RomPropertyReader romPropertyReaderCreate = RomPropertyReader.create();

        String str3 = romPropertyReaderCreate.getProperty("ro.build.version.opporom");
        if (!TextUtils.isEmpty(str3)) {
            str2 = "OPPO";
        } else {
            String str4 = romPropertyReaderCreate.getProperty("ro.build.version.oplusrom");
            if (!TextUtils.isEmpty(str4)) {
                str2 = "OPPO";
                str3 = str4;
            } else {
                str3 = romPropertyReaderCreate.getProperty("ro.vivo.os.version");
                if (!TextUtils.isEmpty(str3)) {
                    str2 = "VIVO";
                } else {
                    str3 = romPropertyReaderCreate.getProperty("ro.build.version.emui");
                    if (!TextUtils.isEmpty(str3)) {
                        str2 = "EMUI";
                    } else {
                        str3 = romPropertyReaderCreate.getProperty("ro.miui.ui.version.name");
                        if (!TextUtils.isEmpty(str3)) {
                            str2 = "MIUI";
                        } else {
                            str3 = romPropertyReaderCreate.getProperty("ro.smartisan.version");
                            if (!TextUtils.isEmpty(str3)) {
                                str2 = "SMARTISAN";
                            } else {
                                str3 = Build.DISPLAY;
                                if (str3 != null && str3.toUpperCase().contains("FLYME")) {
                                    str2 = "FLYME";
                                } else {
                                    str2 = SafeString.valueOf(Build.MANUFACTURER).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        }
        romType = str2;
        romVersion = str3;

        return TextUtils.equals(str2, str);
    }

    @Deprecated
    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Checks both OPPO keys each time without the cache, so the result does not depend on the
     * probe order in isRom.
     */
    public static boolean isColorOs() {
        return !TextUtils.isEmpty(PddSystemProperties.get("ro.build.version.oplusrom", "")) || !TextUtils.isEmpty(PddSystemProperties.get("ro.build.version.opporom", ""));
    }

    public static enum MIUIVersion {
        UNKNOWN,
        V7,
        V8,
        V9,
        V10,
        V11,
        V12,
        V125,
        V130,
        V140,
    }
}
