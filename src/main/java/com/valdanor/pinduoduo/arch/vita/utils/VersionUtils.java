/*
 * Compares dotted numeric version strings segment by segment, treating a missing segment as 0, and
 * checks the app version against an inclusive range. Each segment is parsed with Integer.parseInt,
 * so a non-numeric part such as "1.2-beta" throws NumberFormatException.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.melvetor.android.common.config.AimiGlobalConfig;

/**
 * 版本号比较工具类.
 *
 */
public class VersionUtils {
    @Deprecated
    public static boolean largerVersion(String oldV, String newV) {
        return isRightLarger(oldV, newV);
    }

    public static boolean isRightLarger(String leftV, String rightV) {

        // An empty left with a non-empty right counts as right larger; after that, an empty side
        // or identical strings give false.
        if (!TextUtils.isEmpty(leftV) || TextUtils.isEmpty(rightV)) {
        } else {
            return true;
        }

        if (TextUtils.isEmpty(leftV) || TextUtils.isEmpty(rightV)) {
            return false;
        } else {
            if (TextUtils.equals(leftV, rightV)) {
                return false;
            }
        }
        String[] oldArray = leftV.split("\\.");
        String[] newArray = rightV.split("\\.");
        int length = Math.max(leftV.length(), rightV.length());
        // Indexes past the end of either array read as 0, so "1.2" and "1.2.0" compare equal.
        // Example: "1.9" against "1.10" compares 9 with 10 and returns true.
        for (int i = 0; i < length; i++) {
            int oldVi = 0;
            int newVi = 0;
            if (i < oldArray.length) {
                oldVi = Integer.parseInt(oldArray[i]);
            }
            if (i < newArray.length) {
                newVi = Integer.parseInt(newArray[i]);
            }
            if (oldVi != newVi) {
                return newVi > oldVi;
            }
        }
        return false;
    }

    /**
     * left >= right
     *
     * @param oldV
     * @param newV
     * @return
     */
    public static boolean leftLargerOrEqualRightVersion(String oldV, String newV) {
        if (TextUtils.equals(newV, oldV)) {
            return true;
        }
        return leftLargerRightVersion(oldV, newV);
    }

    /**
     * left > right
     *
     * @param oldV
     * @param newV
     * @return
     */
    public static boolean leftLargerRightVersion(String oldV, String newV) {
        if (TextUtils.isEmpty(oldV)) {
            return false;
        }
        if (TextUtils.isEmpty(newV)) {
            return true;
        }
        // The arrays are filled crosswise, so newVi holds the left segment and the loop returns
        // true when the left is larger. Example: left "2.0" and right "1.9" gives 2 > 1.
        String[] oldArray = newV.split("\\.");
        String[] newArray = oldV.split("\\.");
        int length = Math.max(newV.length(), oldV.length());
        for (int i = 0; i < length; i++) {
            int oldVi = 0;
            int newVi = 0;
            if (i < oldArray.length) {
                oldVi = Integer.parseInt(oldArray[i]);
            }
            if (i < newArray.length) {
                newVi = Integer.parseInt(newArray[i]);
            }
            if (oldVi != newVi) {
                return newVi > oldVi;
            }
        }
        return false;
    }

    /**
     * 是否命中app版本号范围
     *
     * @param v1 最小版本号
     * @param v2 最大版本号
     * @return 是否命中
     */
    public static boolean isHitAppVersion(String v1, String v2) {
        String appVersion = AimiGlobalConfig.getVersion();
        // Both bounds are inclusive, and each marker string compared here turns off its bound.
        // Example: app 6.5.0 with v1 6.0.0 and v2 7.0.0 is a hit.
        return (TextUtils.equals(v1, "-\u221e") || leftLargerOrEqualRightVersion(appVersion, v1)) &&
                (TextUtils.equals(v2, "+\u221e") || leftLargerOrEqualRightVersion(v2, appVersion));
    }

}
