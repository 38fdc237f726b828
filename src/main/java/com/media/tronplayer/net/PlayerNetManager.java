/*
 * Tracks network-health signals for the player in one process-wide singleton: IPv6 failures that
 * can switch a forbid flag, 302-redirect errors counted globally and per host, and a
 * hijacked-network flag. Together these signals decide whether checkChangeProtocol rewrites a URL
 * to HTTPS. The listener registered in getInstance reacts to a network change by clearing the
 * global 302 counter, the hijacked flag and the IPv6 error count, then pushes the current network
 * state to native code. Every native call is guarded by TronMediaPlayer.isLibLoaded, either
 * directly or through runChecked. The class also builds the user-agent string and an optional
 * debug proxy address from config read at construction.
 */
package com.media.tronplayer.net;

import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.VideoUrlUtils;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.NetworkCacheUtilsShell;
import com.valdanor.pdd_av_foundation.services.NetworkUtilsShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.SupportChecker;
import com.valdanor.pdd_av_foundation.services.LoggerFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerNetManager {
    private static final String TAG = "PlayerNetManager";

    /**
     * Volatile is required for the double-checked locking in getInstance, so that other threads
     * never see a partly built instance.
     */
    private static volatile PlayerNetManager sInstance;

    /**
     * Built once in the constructor and reused by every getUserAgent call.
     */
    private final String mBaseUA;

    /**
     * Counts IPv6 errors. It is capped at mMaxIPV6ErrorCount + 1 because addIPV6ErrorCount stops
     * incrementing past that point.
     */
    private final AtomicInteger mIPV6ErrorCount = new AtomicInteger(0);

    /**
     * Set when the error count passes the maximum. It is cleared by decIPV6ErrCnt or
     * clearIPV6ErrorCount.
     */
    private final AtomicBoolean mIsForbidIPV6 = new AtomicBoolean(false);

    /**
     * The config string is parsed with a fallback of 3. A value of zero or below makes the first
     * IPv6 error forbid IPv6 at once.
     */
    private final int mMaxIPV6ErrorCount = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback("player_base.max_ipv6_error", "3"), 3);

    // 是否降级ipv6的error code
    private final String mIPV6DowngradeErrorCode = ExpConfigShell.getInstance().getStringWithFallback("player_base.ipv6_downgrade_error_code", "");

    /**
     * This one flag gates both checkProxyAddr and getProxyAddr. When it is false, no proxy address
     * is ever produced.
     */
    private final boolean mIsUseProxy = AVCommonShell.getInstance().getFlag("av_foundation.player_debugview", false);

    /**
     * Threshold for mVideo302Hijacked. With the default of 1, a single counted 302 error makes
     * isVideo302Hijacked true for every URL.
     */
    private final int mMaxVideo302EtagErrCnt = NumberUtilsShell.getInstance().getInt(ExpConfigShell
            .getInstance().getString("player_net.video_302_etag_err_cnt", "1"), 1);

    /**
     * The number of distinct hosts must exceed this value before per-host 302s start raising the
     * global counter. With the default of 3, that happens at the fourth host.
     */
    private final int mMaxVideoHost302Cnt = NumberUtilsShell.getInstance().getInt(ExpConfigShell
            .getInstance().getString("player_net.video_302_host_cnt", "3"), 3);

    private AtomicInteger mVideo302Hijacked = new AtomicInteger();

    /**
     * Maps a host to its count of 302 errors. Only hosts that pass the white-list check are added.
     * isVideo302Hijacked checks only whether a key is present, not its count.
     */
    private ConcurrentHashMap<String, Integer> mVideo302HostMap = new ConcurrentHashMap<>();

    /**
     * Stored as "ip:port" without a scheme. It is read and written only inside synchronized
     * methods.
     */
    private String mProxyAddr;

    private final SupportChecker.Listener mNetWorkChangeListener = new SupportChecker.Listener() {
        @Override
        public void onNetworkChanged() {
            // The per-host map is left as it is. Only the global 302 counter and the hijacked flag
            // restart for the new network.
            mVideo302Hijacked.set(0);
            mCurrentNetworkisHijacked.set(false);
            clearIPV6ErrorCount();
            // This runs after the resets, so native code receives the state that applies to the
            // new network.
            updateNetChanged();
        }
    };

    /**
     * Set only by handleError for code -91008. While it is true, enableHttpsReplace returns true.
     */
    private AtomicBoolean mCurrentNetworkisHijacked = new AtomicBoolean(false);

    private PlayerNetManager() {
        // Example: if getName returns "x", the result is "phh_plat/0 aapv/x ". If the name is
        // empty, the aapv pair is dropped.
        mBaseUA = getKVFormat("phh_plat", "0") +
                getKVFormat("aapv", AVCommonShell.getInstance().getName());
        checkProxyAddr();
    }

    public boolean isCurrentNetworkisHijacked() {
        return mCurrentNetworkisHijacked.get();
    }

    /**
     * Returns true once the global counter reaches the threshold. Under the AB flag, it also
     * returns true when the URL's host is in the per-host map.
     */
    public boolean isVideo302Hijacked(String url) {
        if (mVideo302Hijacked.get() >= mMaxVideo302EtagErrCnt)
            return true;

        if (InnerPlayerGreyUtil.isABWithMemCache("ab_player_302_host_https_6190", false)
            && !TextUtils.isEmpty(url)
        ) {
            try {
                URL urlObj = new URL(url);
                if (mVideo302HostMap.containsKey(urlObj.getHost())) {
                    return true;
                }
            } catch (MalformedURLException e) {
                // A malformed URL is logged and falls through to false.
                LoggerFacade.getInstance().info(TAG, "exception:" + Log.getStackTraceString(e));
            }
        }
        return false;
    }

    public boolean enableHttpsReplace() {
        return InnerPlayerGreyUtil.isAB("ab_player_https_replace_5810", false) || getInstance().isCurrentNetworkisHijacked();
    }

    /**
     * Null or empty input is returned unchanged. A forced replace applies to any URL, while the
     * 302 path rewrites only URLs that contain "video".
     */
    public String checkChangeProtocol(String src) {
        if (!TextUtils.isEmpty(src)) {
            if (enableHttpsReplace())
               src = VideoUrlUtils.getHttpsUrl(src);
            else if (isVideo302Hijacked(src) && src.contains("video")) {
                src = VideoUrlUtils.getHttpsUrl(src);
            }
        }

        return src;
    }

    /**
     * Reads availability, IPv6 stack support, type and subtype, then forwards them in one native
     * call. The call is dropped if the library is not loaded.
     */
    public void updateNetChanged() {
        boolean isSupportIPV6 = supportIPV6Stack();
        updateNativeNetChanged(NetworkUtilsShell.getInstance().isNetworkAvailable(null),
                isSupportIPV6, NetworkUtilsShell.getInstance().getNetworkType(),
                NetworkUtilsShell.getInstance().getNetworkSubtype(null));

    }

    public static PlayerNetManager getInstance() {
        if (sInstance == null) {
            synchronized (PlayerNetManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayerNetManager();
                    // The listener is registered inside the lock, right after creation, so it is
                    // registered exactly once.
                    NetworkUtilsShell.getInstance().setNetworkListener(sInstance.mNetWorkChangeListener);
                }
            }
        }
        return sInstance;
    }

    /**
     * The IPv6 branch is checked first. An error that counts as an IPv6 error therefore never sets
     * the hijacked flag, even if it is -91008.
     */
    public void handleError(int error) {
        if (PlayerDNSProxy.isEnableIPV6()
                && isIpv6NetError(error)) {
            addIPV6ErrorCount();
        } else if (error == -91008) {
            mCurrentNetworkisHijacked.set(true);
        }
    }

    /**
     * Counts every 302 with either code, whatever the host.
     */
    public void handleErrWithSpecCase(int error, int reason) {
        if ((error == -91005
                || error == -909194488)
                && reason == 302) {
            mVideo302Hijacked.addAndGet(1);
        }
    }

    /**
     * Example with a host limit of 3: 302s from hosts a, b and c only fill the map. The first 302
     * from d makes the size 4 > 3, which raises the global counter to 1; with the default
     * threshold of 1, every video URL now counts as hijacked.
     */
    public void handleErrWithSpecCase(int error, int reason, String host) {
        if ((error == -91005
                || error == -909194488)
                && reason == 302) {
            // Hosts that fail the white-list check are ignored entirely and never reach the map.
            if (!PlayerDNSProxy.isHostHit(host, "hijack_302_cfg", "white_list")) {
                return;
            }
            Integer val = mVideo302HostMap.get(host);
            if (val == null) val = 0;
            mVideo302HostMap.put(host, ++val);
            LoggerFacade.getInstance().info(TAG, "handleErrWithSpecCase " + host + " 302 time:" + val);
            if (mVideo302HostMap.size() > mMaxVideoHost302Cnt) {
                LoggerFacade.getInstance().info(TAG, "handleErrWithSpecCase all downgrade");
                mVideo302Hijacked.addAndGet(1);
            }
        }
    }

    /**
     * With config "-113,-10001", error -113 matches because "-113" equals an entry exactly as a
     * string. Empty config falls back to defaultIpv6NetError.
     */
    private boolean isIpv6NetError(int error) {
        if (TextUtils.isEmpty(mIPV6DowngradeErrorCode)) {
            return defaultIpv6NetError(error);
        }

        String[] errorArray = TextUtils.split(mIPV6DowngradeErrorCode, ",");
        if (errorArray == null || errorArray.length == 0) {
            return defaultIpv6NetError(error);
        }
        return Arrays.asList(errorArray).contains(String.valueOf(error));
    }

    /**
     * Example with a maximum of 3: errors 1 to 3 only count, and the 4th raises the count to 4,
     * which is above 3, so IPv6 is forbidden. A 5th error sees 4 > 3 and is not counted.
     */
    public void addIPV6ErrorCount() {
        if (mMaxIPV6ErrorCount <= 0) {
            mIsForbidIPV6.compareAndSet(false, true);
            LoggerFacade.getInstance().info(TAG, "ipv6 error over limit " + mMaxIPV6ErrorCount);
        } else {
            if (mIPV6ErrorCount.get() <= mMaxIPV6ErrorCount
                    && mIPV6ErrorCount.incrementAndGet() > mMaxIPV6ErrorCount)
            {
                mIsForbidIPV6.compareAndSet(false, true);
                LoggerFacade.getInstance().info(TAG, "ipv6 error over limit " + mMaxIPV6ErrorCount);
            }
        }
        LoggerFacade.getInstance().info(TAG, "[ipv6] error count:" + mIPV6ErrorCount.get() +
                " maxErrorCount:" + mMaxIPV6ErrorCount);
    }

    /**
     * Example with a maximum of 3: a count of 4 drops to 3, which is at or below 3, so the forbid
     * flag clears. A count of 0 is never decremented.
     */
    public void decIPV6ErrCnt() {
        if (mIPV6ErrorCount.get() >= 1
                && mIPV6ErrorCount.decrementAndGet() <= mMaxIPV6ErrorCount) {
            mIsForbidIPV6.compareAndSet(true, false);
         }
        LoggerFacade.getInstance().info(TAG, "[ipv6] revive count:" + mIPV6ErrorCount.get() +
                " maxErrorCount:" + mMaxIPV6ErrorCount);
    }

    /**
     * Called from the network-change listener, so a new network starts with IPv6 allowed.
     */
    public void clearIPV6ErrorCount() {
        LoggerFacade.getInstance().info(TAG, "clearIPV6ErrorCount");
        mIPV6ErrorCount.getAndSet(0);
        mIsForbidIPV6.compareAndSet(true, false);
    }

    public boolean isForbidIPV6() {
        return mIsForbidIPV6.get();
    }

    /**
     * Returns true only when the flag is on and the system default proxy has a non-null host and a
     * positive port. With the flag off, the stored address is left untouched.
     */
    public synchronized boolean checkProxyAddr() {
        if (mIsUseProxy) {
           String ip = Proxy.getDefaultHost();
           int port = Proxy.getDefaultPort();
           LoggerFacade.getInstance().info(TAG, "proxyAddr " + ip + ":" + port);
           if (ip != null && port > 0) {
               mProxyAddr = ip + ":" + port;
               return true;
           } else {
               mProxyAddr = null;
           }
        }
        return false;
    }

    /**
     * Returns an empty string rather than null when there is no address.
     */
    public synchronized String getProxyAddr() {
        if (mIsUseProxy && !TextUtils.isEmpty(mProxyAddr)) {
            return "http://" + mProxyAddr;
        }
        return "";
    }

    /**
     * Example: ("net", "1") gives "net/1 ". The trailing space separates pairs when they are
     * concatenated.
     */
    private String getKVFormat(String k, String v) {
        if (TextUtils.isEmpty(k) || TextUtils.isEmpty(v))
            return "";
        return k + "/" + v + " ";
    }

    /**
     * The cache state is read on every call, so the "net" pair can change between calls while the
     * base stays fixed.
     */
    public String getUserAgent() {
        return mBaseUA + getKVFormat("net", "" + NetworkCacheUtilsShell.getInstance().getCacheState());
    }

    /**
     * A stack value of 2 or 3 counts as IPv6-capable. isIPV6OnlyStack accepts only 2.
     */
    public boolean supportIPV6Stack() {
        int count = AVCommonShell.getInstance().getCount();
        LoggerFacade.getInstance().info(TAG, "getIPV6StackType = " + count);
        return isSupportIPV6Stack(count);
    }

    // 是否单栈v6
    public boolean isIPV6OnlyStack() {
        int count = AVCommonShell.getInstance().getCount();
        return count == 2;
    }

    /**
     * Silently skips the runnable when the native library is not loaded.
     */
    private void runChecked(Runnable runnable) {
        if (TronMediaPlayer.isLibLoaded()) {
            runnable.run();
        }
    }

    public int getNetType() {
        return NetworkCacheUtilsShell.getInstance().getCacheState();
    }

    /**
     * Only two labels exist: enabled cache maps to "wifi" and everything else to "4g".
     */
    public String getNetTypeName() {
        return NetworkCacheUtilsShell.getInstance().isCacheEnabled() ? "wifi" : "4g";
    }

    /**
     * Returns 0 without the library. The list is handed to native code as a plain Object.
     */
    public int getCurNetMatchBitrate(List<Integer> list, int width, int height, int selectPolicy, int lastTemplate) {
        int res = TronMediaPlayer.isLibLoaded() ? _getCurNetMatchBitrate(list, width, height, selectPolicy, lastTemplate) : 0;
        return res;
    }

    public boolean speedEvaluatorEnabled(int currentTemplate, int netType, int selectType) {
        boolean res = TronMediaPlayer.isLibLoaded() ? _speedEvaluatorEnabled(currentTemplate, netType, selectType) : false;
        return res;
    }

    public void updateHost(String oldHost, String newHost) {
        runChecked(() -> _updateDowngradeHost(oldHost, newHost));
    }

    private void updateNativeNetChanged(boolean isNetworkAvailable, boolean isForbidIpv6, int networkType, int networkSubType) {
        runChecked(() -> _updateNetChanged(isNetworkAvailable, isForbidIpv6, networkType, networkSubType));
    }

    /**
     * Used only when no error-code list is configured.
     */
    private boolean defaultIpv6NetError(int error) {
        return error == -10001 ||
                error == -20004 ||
                error == -20005 ||
                error == -113;
    }

    /**
     * Example: a reqId of 255 is logged as "0xff". Each map is logged and then sent as one metrics
     * report, so none of the maps may be null.
     */
    public static void onNativeNetStatistics(long reqId,
                                             HashMap<String, String> netStatsString,
                                             HashMap<String, Long> netStatsInt,
                                             HashMap<String, Float> netStatsFloat) {
        String reqIdStr = "0x" + Long.toHexString(reqId);
        LoggerFacade.getInstance().info(TAG, reqIdStr + " onNativeNetStatistics" + netStatsString.toString());
        LoggerFacade.getInstance().info(TAG, reqIdStr + " onNativeNetStatistics" + netStatsInt.toString());
        LoggerFacade.getInstance().info(TAG, reqIdStr + " onNativeNetStatistics" + netStatsFloat.toString());
        TrackerToolShell.getInstance().trackMetrics(90605L, netStatsString, netStatsInt, netStatsFloat);
    }

    /**
     * Each of these native methods is reached only through runChecked or an isLibLoaded check.
     */
    private native void _updateDowngradeHost(String oldHost, String newHost);

    private native void _updateNetChanged(boolean isNetworkAvailable, boolean isForbidIpv6, int networkType, int networkSubType);

    private native int _getCurNetMatchBitrate(Object urlList, int width, int height, int selectPolicy, int lastTemplate);

    private native boolean _speedEvaluatorEnabled(int currentTemplate, int netType, int selectType);

    public boolean isSupportIPV6Stack(int type) {
        return type == 2 || type == 3;
    }
}
