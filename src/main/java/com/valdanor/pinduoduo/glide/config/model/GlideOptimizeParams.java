/*
 * Holds one shared set of tuning values that Gson fills from JSON. The object lives in the single
 * enum constant SingletonHolder.INSTANCE. getInstance returns that object and builds an all-zero
 * one if the slot is empty, while init puts a parsed object in its place. Every field starts at
 * Java's zero value, so a missing key reads as 0, 0.0 or null. The quality, size and split getters
 * replace a value that is not positive with a fixed default, and the other getters return the
 * stored value unchanged.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 管理保存glide运行需要的参数
 *
 */
public class GlideOptimizeParams {
    /**
     * Reads the object held by the enum holder. If the slot is null (which happens only after init
     * was given null), it builds a new all-zero object, stores it back and returns it, so callers
     * never get null. Each call returns the same object until init replaces it. A caller that kept
     * an earlier result still holds the old object after a later init.
     */
    public static GlideOptimizeParams getInstance() {
        if (SingletonHolder.INSTANCE.params == null) {
            SingletonHolder.INSTANCE.params = new GlideOptimizeParams();
        }
        return SingletonHolder.INSTANCE.params;

    }

    /**
     * Stores config itself, not a copy, as the shared object, so later getInstance calls return it
     * and setter calls on it are seen by every later reader. This is an instance method, so a
     * caller needs some instance first, as in getInstance().init(parsed), and the receiver itself
     * is ignored. Passing null empties the slot, and the next getInstance then builds a fresh
     * object whose getters give only the built-in defaults.
     */
    public void init(GlideOptimizeParams config) {
        SingletonHolder.INSTANCE.params = config;
    }

    /**
     * The JVM creates the one enum constant when the enum is first used, which here is the first
     * getInstance or init call. The params field is given an all-zero object at that point, so
     * getInstance works even if init is never called.
     */
    enum SingletonHolder {
        INSTANCE;
        private GlideOptimizeParams params = new GlideOptimizeParams();
    }

    /**
     * Private, so code outside this class cannot build further instances directly; the holder and
     * getInstance use it to make the default all-zero object.
     */
    private GlideOptimizeParams() {

    }

    @SerializedName("max_image_width")
    private int maxImageWidth;

    @SerializedName("pdic_middle_width")
    private int pdicMiddleImageWidth;

    /**
     * Null when the key is absent. The getter hands out this same list, so changes made through it
     * change the shared configuration.
     */
    @SerializedName("special_transform_ids")
    private List<String> specialTransFormIds;

    @SerializedName("source_cache_failed_count")
    private int sourceCacheFailedCount;

    @SerializedName("close_source_cache_count")
    private int closeSourceCacheCount;

    @SerializedName("disk_cache_find_queue_size")
    private int diskCacheFindQueueSize;


    @SerializedName("source_service_queue_size")
    private int sourceServiceQueueSize;

    @SerializedName("source_core_threads_increment")
    private int sourceCoreThreadsIncrement;

    @SerializedName("disk_core_threads")
    private int diskCoreThreads;

    @SerializedName("local_dns_timeout")
    private int localDnsTimeout;

    @SerializedName("cache_size")
    private int cacheSize;

    @SerializedName("album_cache_size")
    private int albumCacheSize;

    @SerializedName("chat_cache_size")
    private int chatCacheSize;

    @SerializedName("social_cache_size")
    private int socialCacheSize;

    @SerializedName("permanent_cache_size")
    private int permanentCacheSize;

    @SerializedName("activity_cache_size")
    private int activityCacheSize;

    @SerializedName("okhttp_retry_route_times")
    private int okHttpRetryRouteTimes;

    @SerializedName("okhttp_timeout")
    private int okHttpTimeout;

    @SerializedName("warning_cost_time")
    private int warningCostTime;

    @SerializedName("generator_key_cost_time")
    private int generatorKeyCostTime;

    @SerializedName("screen_width_times")
    private int screenWidthTimes;

    @SerializedName("view_width_times")
    private int viewWidthTimes;

    @SerializedName("ipv6_failed_count")
    private int ipv6FailedCount;

    /**
     * Null when the key is absent; its getter applies no fallback.
     */
    @SerializedName("pdic_crash_keyword")
    private String pdicCrashKeyword;

    @SerializedName("pdic_crash_limit")
    private int pdicCrashLimit;

    @SerializedName("pdic_crash_expired_time")
    private int pdicCrashExpiredTime;

    /**
     * Null when the key is absent; like the list above, the getter returns the stored reference
     * itself.
     */
    @SerializedName("cdn_params_list")
    private List<CdnParams> cdnParamsList;

    /**
     * The getters for this field and the next three return 70, 50, 70 and 70 when the stored value
     * is 0 or negative, so a config that lacks default_image_quality still yields 70.
     */
    @SerializedName("default_image_quality")
    private int defaultImageQuality;

    @SerializedName("default_image_quality_half")
    private int defaultHalfImageQuality;

    @SerializedName("fast_image_quality")
    private int fastImageQuality;

    @SerializedName("goods_detail_image_quality")
    private int goodsDetailImageQuality;

    /**
     * The six size fields and six quality fields from here pair by name into a plain set and a
     * _wide set. Their getters fall back to 240, 400 and 720 for sizes and 50, 60 and 70 for
     * qualities. The wide set falls back to 375, 500 and 800 for sizes and 50, 50 and 70 for
     * qualities.
     */
    @SerializedName("size_small")
    private int sizeSmall;

    @SerializedName("size_medium")
    private int sizeMedium;

    @SerializedName("size_large")
    private int sizeLarge;

    @SerializedName("quality_small")
    private int smallSizeQuality;

    @SerializedName("quality_medium")
    private int mediumSizeQuality;

    @SerializedName("quality_large")
    private int largeSizeQuality;

    @SerializedName("size_small_wide")
    private int sizeSmallWide;

    @SerializedName("size_medium_wide")
    private int sizeMediumWide;

    @SerializedName("size_large_wide")
    private int sizeLargeWide;

    @SerializedName("quality_small_wide")
    private int smallSizeQualityWide;

    @SerializedName("quality_medium_wide")
    private int mediumSizeQualityWide;

    @SerializedName("quality_large_wide")
    private int largeSizeQualityWide;

    /**
     * Doubles whose getters return 0.5 unless the stored value is above zero. A JSON value of 0.3
     * reads back as 0.3, while 0 or -1 reads back as 0.5.
     */
    @SerializedName("split_1")
    private double split1;

    @SerializedName("split_2")
    private double split2;

    /**
     * Returns the stored value with no fallback, so the result is 0 when the key was absent. The
     * same holds for every getter from here through getCdnParamsList.
     */
    public int getMaxImageWidth() {
        return maxImageWidth;
    }

    public void setMaxImageWidth(int maxImageWidth) {
        this.maxImageWidth = maxImageWidth;
    }

    public int getPdicMiddleImageWidth() {
        return pdicMiddleImageWidth;
    }

    public void setPdicMiddleImageWidth(int pdicMiddleImageWidth) {
        this.pdicMiddleImageWidth = pdicMiddleImageWidth;
    }

    public int getSourceCacheFailedCount() {
        return sourceCacheFailedCount;
    }

    public void setSourceCacheFailedCount(int sourceCacheFailedCount) {
        this.sourceCacheFailedCount = sourceCacheFailedCount;
    }

    public int getCloseSourceCacheCount() {
        return closeSourceCacheCount;
    }

    public void setCloseSourceCacheCount(int closeSourceCacheCount) {
        this.closeSourceCacheCount = closeSourceCacheCount;
    }

    public int getDiskCacheFindQueueSize() {
        return diskCacheFindQueueSize;
    }

    public void setDiskCacheFindQueueSize(int diskCacheFindQueueSize) {
        this.diskCacheFindQueueSize = diskCacheFindQueueSize;
    }

    public int getSourceServiceQueueSize() {
        return sourceServiceQueueSize;
    }

    public void setSourceServiceQueueSize(int sourceServiceQueueSize) {
        this.sourceServiceQueueSize = sourceServiceQueueSize;
    }

    public List<String> getSpecialTransFormIds() {
        return specialTransFormIds;
    }

    public void setSpecialTransFormIds(List<String> specialTransFormIds) {
        this.specialTransFormIds = specialTransFormIds;
    }

    public int getDiskCoreThreads() {
        return diskCoreThreads;
    }

    public void setDiskCoreThreads(int diskCoreThreads) {
        this.diskCoreThreads = diskCoreThreads;
    }

    public int getSourceCoreThreadsIncrement() {
        return sourceCoreThreadsIncrement;
    }

    public void setSourceCoreThreadsIncrement(int sourceCoreThreadsIncrement) {
        this.sourceCoreThreadsIncrement = sourceCoreThreadsIncrement;
    }

    public int getLocalDnsTimeout() {
        return localDnsTimeout;
    }

    public void setLocalDnsTimeout(int localDnsTimeout) {
        this.localDnsTimeout = localDnsTimeout;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getAlbumCacheSize() {
        return albumCacheSize;
    }

    public void setAlbumCacheSize(int albumCacheSize) {
        this.albumCacheSize = albumCacheSize;
    }

    public int getChatCacheSize() {
        return chatCacheSize;
    }

    public void setChatCacheSize(int chatCacheSize) {
        this.chatCacheSize = chatCacheSize;
    }

    public int getSocialCacheSize() {
        return socialCacheSize;
    }

    public void setSocialCacheSize(int socialCacheSize) {
        this.socialCacheSize = socialCacheSize;
    }

    public int getPermanentCacheSize() {
        return permanentCacheSize;
    }

    public void setPermanentCacheSize(int permanentCacheSize) {
        this.permanentCacheSize = permanentCacheSize;
    }

    public int getActivityCacheSize() {
        return activityCacheSize;
    }

    public void setActivityCacheSize(int activityCacheSize) {
        this.activityCacheSize = activityCacheSize;
    }

    public int getOkHttpRetryRouteTimes() {
        return okHttpRetryRouteTimes;
    }

    public void setOkHttpRetryRouteTimes(int okHttpRetryRouteTimes) {
        this.okHttpRetryRouteTimes = okHttpRetryRouteTimes;
    }

    public int getOkHttpTimeout() {
        return okHttpTimeout;
    }

    public void setOkHttpTimeout(int okHttpTimeout) {
        this.okHttpTimeout = okHttpTimeout;
    }

    public int getWarningCostTime() {
        return warningCostTime;
    }

    public void setWarningCostTime(int warningCostTime) {
        this.warningCostTime = warningCostTime;
    }

    public int getGeneratorKeyCostTime() {
        return generatorKeyCostTime;
    }

    public void setGeneratorKeyCostTime(int generatorKeyCostTime) {
        this.generatorKeyCostTime = generatorKeyCostTime;
    }

    public int getScreenWidthTimes() {
        return screenWidthTimes;
    }

    public void setScreenWidthTimes(int screenWidthTimes) {
        this.screenWidthTimes = screenWidthTimes;
    }

    public int getViewWidthTimes() {
        return viewWidthTimes;
    }

    public void setViewWidthTimes(int viewWidthTimes) {
        this.viewWidthTimes = viewWidthTimes;
    }

    public int getIpv6FailedCount() {
        return ipv6FailedCount;
    }

    public void setIpv6FailedCount(int ipv6FailedCount) {
        this.ipv6FailedCount = ipv6FailedCount;
    }

    public String getPdicCrashKeyword() {
        return pdicCrashKeyword;
    }

    public void setPdicCrashKeyword(String pdicCrashKeyword) {
        this.pdicCrashKeyword = pdicCrashKeyword;
    }

    public int getPdicCrashLimit() {
        return pdicCrashLimit;
    }

    public void setPdicCrashLimit(int pdicCrashLimit) {
        this.pdicCrashLimit = pdicCrashLimit;
    }

    public int getPdicCrashExpiredTime() {
        return pdicCrashExpiredTime;
    }

    public void setPdicCrashExpiredTime(int pdicCrashExpiredTime) {
        this.pdicCrashExpiredTime = pdicCrashExpiredTime;
    }

    public List<CdnParams> getCdnParamsList() {
        return cdnParamsList;
    }

    public void setCdnParamsList(List<CdnParams> cdnParamsList) {
        this.cdnParamsList = cdnParamsList;
    }

    public int getDefaultImageQuality() {
        // The ternary keeps only positive values: a stored 85 gives 85, while a stored 0 or -5
        // gives 70. Every getter below uses the same pattern, each with its own default.
        return defaultImageQuality > 0 ? defaultImageQuality : 70;
    }

    /**
     * Stores the raw value. Setting 0 or a negative number is accepted and simply makes the getter
     * report its default again.
     */
    public void setDefaultImageQuality(int defaultImageQuality) {
        this.defaultImageQuality = defaultImageQuality;
    }

    public int getDefaultHalfImageQuality() {
        return defaultHalfImageQuality > 0 ? defaultHalfImageQuality : 50;
    }

    public void setDefaultHalfImageQuality(int defaultHalfImageQuality) {
        this.defaultHalfImageQuality = defaultHalfImageQuality;
    }

    public int getFastImageQuality() {
        return fastImageQuality > 0 ? fastImageQuality : 70;
    }

    public void setFastImageQuality(int fastImageQuality) {
        this.fastImageQuality = fastImageQuality;
    }

    public int getGoodsDetailImageQuality() {
        return goodsDetailImageQuality > 0 ? goodsDetailImageQuality : 70;
    }

    public void setGoodsDetailImageQuality(int goodsDetailImageQuality) {
        this.goodsDetailImageQuality = goodsDetailImageQuality;
    }

    /**
     * Example: with size_small missing from the JSON, the field is 0 and this returns 240; with
     * size_small set to 300, it returns 300.
     */
    public int getSizeSmall() {
        return sizeSmall > 0 ? sizeSmall : 240;
    }

    public void setSizeSmall(int sizeSmall) {
        this.sizeSmall = sizeSmall;
    }

    public int getSizeMedium() {
        return sizeMedium > 0 ? sizeMedium : 400;
    }

    public void setSizeMedium(int sizeMedium) {
        this.sizeMedium = sizeMedium;
    }

    public int getSizeLarge() {
        return sizeLarge > 0 ? sizeLarge : 720;
    }

    public void setSizeLarge(int sizeLarge) {
        this.sizeLarge = sizeLarge;
    }

    public int getSmallSizeQuality() {
        return smallSizeQuality > 0 ? smallSizeQuality : 50;
    }

    public void setSmallSizeQuality(int smallSizeQuality) {
        this.smallSizeQuality = smallSizeQuality;
    }

    public int getMediumSizeQuality() {
        return mediumSizeQuality > 0 ? mediumSizeQuality : 60;
    }

    public void setMediumSizeQuality(int mediumSizeQuality) {
        this.mediumSizeQuality = mediumSizeQuality;
    }

    /**
     * Together with the small and medium getters, this gives 50, 60 and 70 by default, so the
     * plain set rises in quality from small to large.
     */
    public int getLargeSizeQuality() {
        return largeSizeQuality > 0 ? largeSizeQuality : 70;
    }

    public void setLargeSizeQuality(int largeSizeQuality) {
        this.largeSizeQuality = largeSizeQuality;
    }

    public int getSizeSmallWide() {
        return sizeSmallWide > 0 ? sizeSmallWide : 375;
    }

    public void setSizeSmallWide(int sizeSmallWide) {
        this.sizeSmallWide = sizeSmallWide;
    }

    public int getSizeMediumWide() {
        return sizeMediumWide > 0 ? sizeMediumWide : 500;
    }

    public void setSizeMediumWide(int sizeMediumWide) {
        this.sizeMediumWide = sizeMediumWide;
    }

    public int getSizeLargeWide() {
        return sizeLargeWide > 0 ? sizeLargeWide : 800;
    }

    public void setSizeLargeWide(int sizeLargeWide) {
        this.sizeLargeWide = sizeLargeWide;
    }

    public int getSmallSizeQualityWide() {
        return smallSizeQualityWide > 0 ? smallSizeQualityWide : 50;
    }

    public void setSmallSizeQualityWide(int smallSizeQualityWide) {
        this.smallSizeQualityWide = smallSizeQualityWide;
    }

    /**
     * Unlike the plain medium default of 60, the wide medium default is 50, the same as the wide
     * small default.
     */
    public int getMediumSizeQualityWide() {
        return mediumSizeQualityWide > 0 ? mediumSizeQualityWide : 50;
    }

    public void setMediumSizeQualityWide(int mediumSizeQualityWide) {
        this.mediumSizeQualityWide = mediumSizeQualityWide;
    }

    public int getLargeSizeQualityWide() {
        return largeSizeQualityWide > 0 ? largeSizeQualityWide : 70;
    }

    public void setLargeSizeQualityWide(int largeSizeQualityWide) {
        this.largeSizeQualityWide = largeSizeQualityWide;
    }

    public double getSplit1() {
        // NaN also fails the greater-than-zero test, so it reads back as 0.5.
        return split1 > 0 ? split1 : 0.5;
    }

    public void setSplit1(double split1) {
        this.split1 = split1;
    }

    public double getSplit2() {
        return split2 > 0 ? split2 : 0.5;
    }

    /**
     * As with the integer setters, storing 0 leaves getSplit2 returning 0.5.
     */
    public void setSplit2(double split2) {
        this.split2 = split2;
    }
}
