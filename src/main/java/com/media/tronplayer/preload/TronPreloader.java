/*
 * A Java front for a native preloader. The constructor loads the library and runs native setup,
 * and isInited records whether both succeeded. Every public method returns early, or returns -1,
 * null or false, when isInited is false, so calls made after a failed setup do nothing. Messages
 * arriving at the static onNativeInvoke are dispatched by code to event tracking, to the static
 * callbacks, or to PlayerDNSProxy. The callbacks are static, so every instance shares them.
 */
package com.media.tronplayer.preload;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.net.PlayerDNSProxy;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.LoggerFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TronPreloader {

    /**
     * Category values passed to setOption and flushOption.
     */
    public interface PreloadOptionType {
        int OPTION_TCP_CACHE = 5;
        int OPTION_VIDEO_PRELOAD = 6;
        int OPTION_IO_MANAGER = 7;
    }

    private static final int REPORT_GROUP_ID = 10334;

    /**
     * Message codes compared in onNativeInvoke.
     */
    interface PreloadType {
        int PRELOAD_TYPE_START_PRELOAD = 262144;
        int PRELOAD_TYPE_STOP_PRELOAD = 262145;
        int PRELOAD_TYPE_REPORT_PRELOAD = 262146;
        int PRELOAD_TYPE_DOWNLOAD_END = 262148;
        int PRELOAD_TYPE_GLOBAL_PRELOAD_STATE = 262149;
    }

    private static final String TAG = "TronPreloader";

    public interface TronPreloadCallback {
        void onCacheEnd(String url, String cacheFile);
    }

    public interface IPreloadStateCallback {
        void onStateUpdate(int id, Bundle info);
    }

    /**
     * Volatile so that threads other than the constructing one see the value set in the
     * constructor.
     */
    private volatile boolean isInited = false;

    /**
     * Static and volatile because onNativeInvoke reads it without the lock the setter holds.
     * Setting it to null stops download-end callbacks.
     */
    private static volatile TronPreloadCallback sTronPreloadCallback;

    private static volatile IPreloadStateCallback sIPreloadStateCallback;

    public static synchronized void setTronPreloadCallback(TronPreloadCallback callback) {
        sTronPreloadCallback = callback;
    }

    public static synchronized void setIPreloadStateCallback(IPreloadStateCallback callback) {
        sIPreloadStateCallback = callback;
    }

    /**
     * Both loadLib and a setup result above 0 are required. Throwable is caught, so a failed
     * library load leaves isInited false instead of throwing out of the constructor.
     */
    public TronPreloader() {
        try {
            if (TronMediaPlayer.loadLib() && _native_setup() > 0) {
                isInited = true;
            }

            // 2 when the app is in the background, 1 when in the foreground
            int state = PerfMonitorShell.getInstance().isPaused() ? 2 : 1;
            // Skipped by its own isInited check when setup failed.
            updateAppState(state);
        } catch (Throwable e) {
            LoggerFacade.getInstance().error(TAG, Log.getStackTraceString(e));
        }
    }

    private static native int _native_setup();

    private native void _setOptionStr(int category, String key, String value);

    private native void _setOptionLong(int category, String key, long value);

    private native void _setOptionFloat(int category, String key, float value);

    private native void _addPreloadList(Object preloadSources, String businessId);

    private native void _changePreloadList(Object oldSources, Object newSources, String businessId);

    private native void _clearPreloadList(String businessId);

    private native void _clearAllCache();

    private native void _startPreloadVideo(String url);

    private native void _stopPreloadVideo(String url);

    private native void _updateAppState(int state);

    private native int _setCacheDir(String cacheDir);

    private native void _setEnablePreloadCallback(boolean isCallback);

    private native boolean _isUsedByPreloader(String url);

    private native void native_setup(Object self);

    private native int _preConnect(String key, int num);

    private native int _preConnectAll(String ip, String alApp, String appName);

    private native void _flushOption(int category);

    private native void _closeKeepAlive();

    private native int _prefetch(String url, int offset);

    private native int _preParseLocalDNS(String url);

    private native String _getCachedPath(String url);

    private native PreloadState _getPreloadState(String businessId);

    private native void _updateCacheState(String key1, int key2, int key3);

    private native int _pickBestMatchStream(Object preloadSources, int selectPolicy, int playScenario, Object params);

    private native int _onLabelInfoUpdated(String businessID, String labelGroup, String key, String value);

    private native void _updateCacheWhenNetChange();

    private native void _clearNoNeedCache();


    public boolean isInited() {
        return isInited;
    }

    /**
     * The address list goes in the third native parameter, and the first two are passed as null.
     */
    public void preConnectAll(String urlAddrList) {
        if (!isInited) return;
        _preConnectAll(null, null, urlAddrList);
    }

    public void updateAppState(int state) {
        if (!isInited) return;
        _updateAppState(state);
    }

    public boolean isUsedByPreloader(String url) {
        if (!isInited) return false;
        return _isUsedByPreloader(url);
    }

    /**
     * Returns -1 when not initialised; otherwise the native result is returned as is.
     */
    public int setCacheDir(String cacheDir) {
        return !isInited ? -1 : _setCacheDir(cacheDir);
    }

    public void preConnect(String key, int num) {
        if (isInited) {
            _preConnect(key, num);
        }
    }

    public void clearAllCache() {
        if (isInited) {
            _clearAllCache();
        }
    }

    /**
     * A null or empty list never reaches native code.
     */
    public void addPreloadList(List<PreloadSource> preloadSources, String businessId) {
        if (!isInited) return;
        if (preloadSources != null && preloadSources.size() > 0) {
            _addPreloadList(preloadSources, businessId);
        }
    }

    public PreloadState getPreloadState(String businessId) {
        return isInited ? _getPreloadState(businessId) : null;
    }

    public void changePreloadList(List<PreloadSource> oldSources, List<PreloadSource> newSources, String businessId) {
        // An empty oldSources list skips the call. newSources is passed through whatever its size.
        if (!isInited || oldSources.size() <= 0) return;
        _changePreloadList(oldSources, newSources, businessId);
    }

    public int pickBestMatchStream(List<PreloadSource> preloadSources, int selectPolicy, int playScenario, Map<String, Long> params) {
        // Returns -1 both when not initialised and for an empty list, so callers cannot tell the
        // two cases apart.
        if (!isInited || preloadSources.isEmpty()) return -1;
        return _pickBestMatchStream(preloadSources, selectPolicy, playScenario, params);
    }

    /**
     * The overloads choose the native setter by value type. An int argument such as 1 widens to
     * this long overload.
     */
    public void setOption(int category, String name, long value) {
        if (!isInited) return;
        _setOptionLong(category, name, value);
    }

    public void setOption(int category, String name, float value) {
        if (!isInited) return;
        _setOptionFloat(category, name, value);
    }

    public void setOption(int category, String name, String value) {
        if (!isInited) return;
        _setOptionStr(category, name, value);
    }

    public void updateCacheState(String businessId, int type, int state) {
        if (!isInited) return;
        _updateCacheState(businessId, type, state);
    }

    public void startPreloadVideo(String url) {
        if (!isInited) return;
        _startPreloadVideo(url);
    }

    public void stopPreloadVideo(String businessId) {
        if (!isInited) return;
        _stopPreloadVideo(businessId);
    }

    public void clearPreloadList(String businessId) {
        if (!isInited) return;
        _clearPreloadList(businessId);
    }

    public void onLabelInfoUpdated(String businesssId, String labelGrp, String key, String value) {
        if (!isInited) return;
        // The native result is discarded.
        _onLabelInfoUpdated(businesssId, labelGrp, key, value);
    }

    public void flushOption(int option) {
        if (!isInited) return;
        _flushOption(option);
    }

    public void closeKeepAlive() {
        if (!isInited) return;
        _closeKeepAlive();
    }

    public void prefetch(String url, int size) {
        if (!isInited) return;
        // The native result is discarded.
        _prefetch(url, size);
    }

    public void preParseLocalDNS(String domain) {
        if (!isInited) return;
        _preParseLocalDNS(domain);
    }

    /**
     * Returns null when not initialised.
     */
    public String getCachedPath(String url) {
        return !isInited ? null : _getCachedPath(url);
    }

    /**
     * Returns whether the flag was forwarded, not the flag itself. False means the preloader is
     * not initialised.
     */
    public boolean setEnablePreloadCallback(boolean isCallback) {
        boolean ret = false;
        if (isInited) {
            ret = true;
            _setEnablePreloadCallback(isCallback);
        }

        return ret;
    }

    public void updateCacheWhenNetChange() {
        if (!isInited) return;
        _updateCacheWhenNetChange();
    }

    public void clearNoNeedCache() {
        if (!isInited) return;
        _clearNoNeedCache();
    }

    /**
     * Receives a message code and a Bundle and dispatches on the code. The report and download-end
     * cases fall through to false even after handling; the DNS and global-state cases return true.
     */
    private static boolean onNativeInvoke(int what, Bundle args) {
        if (what == PreloadType.PRELOAD_TYPE_REPORT_PRELOAD) {
            if (args != null) {
                HashMap<String, String> tags = new HashMap<>();
                HashMap<String, Float> values = new HashMap<>();

                // Integer entries become float values and String entries become tags, while other
                // types are dropped. Example: {"cost":120, "host":"a"} gives the value cost=120.0
                // and the tag host=a.
                for (String key : args.keySet()) {
                    Object value = args.get(key);

                    if (value instanceof Integer) {
                        values.put(key, ((Integer) value).floatValue());
                    } else if (value instanceof String) {
                        tags.put(key, (String) value);
                    }
                }

                TrackerToolShell.getInstance().trackEvent(REPORT_GROUP_ID, tags, values);
            }
        } else if (what == PreloadType.PRELOAD_TYPE_DOWNLOAD_END) {
            if (sTronPreloadCallback != null && args != null ) {
                String cacheFile = args.getString("file_path");
                String url = args.getString("url");

                // Both the file path and the URL must be non-empty before the callback fires.
                if (!TextUtils.isEmpty(cacheFile) && !TextUtils.isEmpty(url)) {
                    sTronPreloadCallback.onCacheEnd(url, cacheFile);
                }
            }
        } else if (what == 131081) {
            // True only when the lookup returns a positive value.
            return PlayerDNSProxy.getDirectIP(args) > 0;
        } else if (what == 131088) {
            PlayerDNSProxy.getHijackInfo(args);
            // Returns true whatever the lookup produced; the next case does the same.
            return true;
        } else if (what == 131089) {
            PlayerDNSProxy.is302WhiteHost(args);
            return  true;
        } else if (what == PreloadType.PRELOAD_TYPE_GLOBAL_PRELOAD_STATE) {
            if (sIPreloadStateCallback != null && args != null) {
                // The callback receives the message code itself as its id.
                sIPreloadStateCallback.onStateUpdate(what, args);
            }
            return true;
        }

        return false;
    }
}
