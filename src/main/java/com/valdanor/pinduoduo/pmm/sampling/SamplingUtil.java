/*
 * Turns a sampling rate on a 0–10000 scale into a yes/no decision by comparing it with a bucket
 * value in [0, 9999]. Except for the random method, the bucket comes from an identity (pid or
 * uid), a time-window string and an optional fixed salt. These are digested with TextDigest and
 * reduced modulo 10000, so one user gets the same answer until the window changes. Bucket values
 * are cached per salt string for the life of the process.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.codec.TextDigest;
import com.valdanor.pinduoduo.basekit.util.TimeUtil;
import com.valdanor.pinduoduo.pmm.PMMReport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SamplingUtil {
    private static final String SAMPLING_TAG = "PddReport.SamplingUtil";

    public static final int TEN_THOUSAND = 10000;

    public static final String SAMPLING_SALT_PID = "pid";
    public static final String SAMPLING_SALT_UID = "uid";
    public static final String SAMPLING_SALT_HOUR = "$HOUR";
    public static final String SAMPLING_SALT_DAY = "$DAY";
    public static final String SAMPLING_SALT_WEEK = "$WEEK";
    public static final String SAMPLING_SALT_EMPTY = "$EMPTY";

    public static final String SAMPLING_METHOD_RANDOM = "random";

    /**
     * Created once per process and used as the identity when no pid or uid is available, so that
     * sampling stays stable only within the process.
     */
    private static final String randomUuid = UUID.randomUUID().toString();

    /**
     * 随机采样算法
     * @param samplingRate 采样值，应该在[0, 10000]之间
     * @return true/false是否命中采样
     */
    public static boolean isRandomSampled(int samplingRate) {
        // Draws a new value on every call, so repeated checks for the same id can differ; a rate
        // of 10000 always passes and 0 never does.
        int tenThousandRandom = new Random().nextInt(TEN_THOUSAND);
        return tenThousandRandom < samplingRate;
    }

    /**
     * 默认采样
     * @param samplingRate 采样值
     * @return true/false是否命中采样
     */
    public static boolean isDefaultSampled(int samplingRate) {
        // The salt is pid#yyyy-MM-dd, so within one day the same pid always lands in the same
        // bucket.
        int tenThousandRandomValue = getRandomValue(null, SamplingUtil.SAMPLING_SALT_PID, SamplingUtil.SAMPLING_SALT_DAY);
        return tenThousandRandomValue < samplingRate;
    }

    /**
     * 自定义采样算法
     * @param samplingRate 采样值
     * @return true/false是否命中采样
     */
    public static boolean isCustomSampled(int samplingRate) {
        // The "custom" and "global" fixed salts give those gates buckets independent of the
        // default one for the same pid and day.
        int tenThousandRandomValue = getRandomValue("custom", SamplingUtil.SAMPLING_SALT_PID, SamplingUtil.SAMPLING_SALT_DAY);
        return tenThousandRandomValue < samplingRate;
    }

    /**
     * 全局采样算法，作为配置中所有采样的前置采样算法
     * @param samplingRate 采样值
     * @return true/false是否命中采样
     */
    public static boolean isGlobalSampled(int samplingRate) {
        int tenThousandRandomValue = getRandomValue("global", SamplingUtil.SAMPLING_SALT_PID, SamplingUtil.SAMPLING_SALT_DAY);
        return tenThousandRandomValue < samplingRate;
    }

    /**
     * 自定义采样算法，从识别符和盐值中获取识别序号
     * @param samplingRate 采样值
     * @param fixedSalt 固定盐值
     * @param identity 识别符
     * @param variableSalt 可变盐值
     * @return true/false是否命中采样
     */
    public static boolean isSampledBySalt(int samplingRate, String fixedSalt, String identity, String variableSalt) {
        int tenThousandRandomValue = getRandomValue(fixedSalt, identity, variableSalt);
        return tenThousandRandomValue < samplingRate;
    }

    /**
     * 实现采样算法的核心方法
     * @param fixedSalt 固定盐值
     * @param identity 识别符
     * @param variableSalt 可变盐值
     * @return 返回根据识别符和盐值的摘要，并转换为0~9999区间的整数
     */
    private static int getRandomValue(String fixedSalt, String identity, String variableSalt) {
        String identitySalt = getSalt(identity);
        String timeSalt = getTimeSalt(variableSalt);
        String completeSalt;
        // For example, pid P, day string D and fixed salt "global" give "P#D#global"; with no
        // fixed salt the result is "P#D".
        if (TextUtils.isEmpty(fixedSalt)) {
            completeSalt = identitySalt + "#" + timeSalt;
        } else {
            completeSalt = identitySalt + "#" + timeSalt + "#" + fixedSalt;
        }
        int tenThousandRandomValue = getRandomValueFromCache(completeSalt);
        Logger2.verbose(SAMPLING_TAG, "getTenThousandRandomValue, completeSalt:%s, tenThousandRandomValue:%d",
                completeSalt,tenThousandRandomValue);
        
        return tenThousandRandomValue;
    }

    private static final ConcurrentHashMap<String, Integer> saltValueCache = new ConcurrentHashMap<>();
    private static int getRandomValueFromCache(String salt) {
        try {
            Integer randomValue = saltValueCache.get(salt);
            if(randomValue != null){
                return randomValue;
            }

            // The salt is upper-cased before digesting, so salts that differ only in case share a
            // bucket.
            String digest = TextDigest.digest(salt.toUpperCase());
            if (!TextUtils.isEmpty(digest)) {
                // The remainder of hashCode lies in (-10000, 10000), and abs folds it into [0,
                // 9999].
                randomValue = Math.abs(digest.hashCode() % TEN_THOUSAND);
                saltValueCache.put(salt, randomValue);
                Logger2.info(SAMPLING_TAG, "getRandomValueFromCache, salt: %s, randomValue: %d", salt, randomValue);
				return randomValue;
            }
        } catch (Throwable exception) {
            Logger2.warn(SAMPLING_TAG, "getRandomValueFromCache throw " + exception.toString());
        }
        // On an empty digest or an exception the value is 0 and nothing is cached, so any positive
        // rate counts as sampled.
        return 0;
    }


    private static String getSalt(String identity) {
        String pid = PMMReport.getInstance().getPid();
        String uid = PMMReport.getInstance().getUid();
        // Identity "uid" uses uid even when it is empty, "uid&pid" uses uid only when it is
        // non-empty, and any other value uses pid.
        if (SAMPLING_SALT_UID.equals(identity)|| ((SAMPLING_SALT_UID+"&"+SAMPLING_SALT_PID).equals(identity) && !TextUtils.isEmpty(uid))
        ) {
            pid = uid;
        }
        if (TextUtils.isEmpty(pid)) {
            return randomUuid;
        }
        return pid;
    }

    private static String getTimeSalt(String saltType) {
        try {
            // Null, empty or unrecognised salt types fall back to the calendar day; an exception
            // yields an empty time salt, just as "$EMPTY" does.
            if (TextUtils.isEmpty(saltType)) {
                return formatDate("yyyy-MM-dd");
            }
    
            switch (saltType) {
            case SamplingUtil.SAMPLING_SALT_HOUR:
                return formatDate("yyyy-MM-dd-HH");
            case SamplingUtil.SAMPLING_SALT_WEEK:
                // W is week-in-month in SimpleDateFormat, so this window restarts each month.
                return formatDate("yyyy-MM-WW");
            case SamplingUtil.SAMPLING_SALT_EMPTY:
                return "";
            default:
                return formatDate("yyyy-MM-dd");
            }
        } catch (Throwable exception) {

        }
        return "";
    }

    private static String formatDate(String pattern) {
        // Formats server time in the default locale and time zone, so window boundaries follow the
        // device's zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(TimeUtil.currentServerTime()));
    }
}
