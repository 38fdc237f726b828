/*
 * Wraps a config version string (cv) and reads fields at fixed positions in it. A valid cv has 18
 * characters: index 3 is an environment flag where "0" marks production, indexes 4 to 9 hold a
 * six-character app version and index 10 onward is an eight-character suffix. Validation checks
 * the length and that the flag fits the running environment, and optionally checks the app
 * version. isNewerThan orders two cvs numerically, first by app version and then by suffix.
 */
package com.valdanor.pinduoduo.arch.config.mango.gray;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

public class CvParser {

    private static final String TAG = "RemoteConfig.CvParser";

    private final String cv;

    private String appVersionCache;

    private String suffixCache;

    /**
     * A null cv becomes "0", which fails the 18-character check, so such a parser is never valid.
     */
    public CvParser(String cv) {
        if (cv != null) {
            this.cv = cv.trim(); //去掉携带的前后空格
        } else {
            this.cv = "0";
        }
    }

    public static CvParser defaultCv() {
        return new CvParser("0");
    }


    /**
     * 检查 cv 是否可用（验证 长度/环境标识）
     *
     * @return true/false
     */
    public boolean isValid() {
        return checkFormat(this.cv);
    }

    /**
     * 一组验证手段：通过长度，以及当前环境与cv环境标识是否兼容
     */
    public static boolean checkFormat(String cv) {
        // Throws NullPointerException for a null argument; isValid avoids this because the
        // constructor never stores null.
        boolean ret = false;
        do {
            if (cv.length() != 18) {
                Logger2.debug(TAG, "Invalid cv. wrong length " + cv);
                break;
            }

            final boolean isProd = Foundation.instance().environment().isProd();
            // Rejects a production cv outside production and a non-production cv inside it; the
            // flag counts as production only when it is exactly "0".
            if ((isProd && !isProdCv(cv)) || (!isProd && isProdCv(cv))) {
                Logger2.info(TAG, "Invalid cv %s. InCompatible env, Cur prod is Prod? %s", cv, String.valueOf(isProd));
                break;
            }

            ret = true;
        } while (false);
        return ret;
    }

    public static boolean isValidForApp(String cv, boolean checkAppVersion) {
        if (!checkFormat(cv)) {
            return false;
        }

        if (checkAppVersion) {
            boolean isMatch =  matchesAppVersion(cv);
            if (!isMatch) {
                Logger2.info(TAG, "Invalid CV. app version not match. Cv:" + cv +"; appVer: " + ConfigUtils.getPaddedVersionName());
            }
            return isMatch;
        }

        return true;
    }

    private static boolean matchesAppVersion(String cv) {
        // 判断cv是否匹配本地版本号
        String start = cv.substring(4, 10);
        // Callers run checkFormat first, so the cv is 18 characters long and this substring stays
        // in range.
        return Objects.equals(start, ConfigUtils.getPaddedVersionName());
    }

    private static boolean isProdCv(String cv) {
        return isZeroFlag(cv.substring(3, 4));
    }

    private static boolean isZeroFlag(String theFlag) {
        return Objects.equals(theFlag, "0");
    }

    public String getAppVersion() {
        // Needs at least 10 characters; on an unvalidated short cv such as "0" the substring
        // throws StringIndexOutOfBoundsException.
        if (TextUtils.isEmpty(appVersionCache)) {
            appVersionCache = cv.substring(4, 10);
        }
        return appVersionCache;
    }

    public String getSuffix() {
        if (TextUtils.isEmpty(suffixCache)) {
            suffixCache = cv.substring(10);
        }
        return suffixCache;
    }

    public String getCv() {
        return cv;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof CvParser) {
            CvParser cvParser = (CvParser)obj;
            // 直接比较字符串
            return TextUtils.equals(cv, cvParser.getCv());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return cv.hashCode();
    }

    /**
     * 比较cv新旧：appversion更大，或appversion相同且suffix更大，即为true。
     *
     * @param other 需要比较的cv
     *
     * @return true if this cv is newer than other
     */
    public boolean isNewerThan(CvParser other) {
        // Example: app versions "060100" and "060000" parse to 60100 and 60000, so the result is
        // true without looking at suffixes. Equal versions fall through to a suffix comparison.
        int appNum = parseIntOrZero(getAppVersion());
        int otherAppNum = parseIntOrZero(other.getAppVersion());

        if (appNum > otherAppNum) {
            return true;
        }

        if (appNum == otherAppNum) {
            int suffixNum = parseIntOrZero(getSuffix());
            int otherSuffixNum = parseIntOrZero(other.getSuffix());
            return suffixNum > otherSuffixNum;
        }

        return false;
    }

    /**
     * Any parse failure is logged and becomes 0, so a malformed field never throws here and sorts
     * as the lowest value.
     */
    private int parseIntOrZero(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        int num = 0;
        try {
            num = Integer.parseInt(s);
        } catch(Throwable t) {
            Logger2.error(TAG, "asInt error: " + s);
        }
        return num;
    }
}
