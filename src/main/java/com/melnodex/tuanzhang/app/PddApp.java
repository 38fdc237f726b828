package com.melnodex.tuanzhang.app;

import android.app.Application;
import android.os.Build;

import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.core.ab.AbTestManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app and session information under the names its callers use, read from the classes that
 * hold it: AppInfoImpl, SessionStore through it, HostConfig and the user-protocol consent. Also
 * keeps whether the app is in the foreground.
 */
public final class PddApp {

    private static final PddApp instance = new PddApp();

    private final AppInfoImpl info = new AppInfoImpl();
    private final List<ForegroundListener> foregroundListeners = new CopyOnWriteArrayList<>();
    private volatile boolean foreground;

    /** Told when the app comes to the foreground or goes to the background. */
    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    private PddApp() {
    }

    public static PddApp getInstance() {
        return instance;
    }

    public static PddApp get() {
        return instance;
    }

    public AppInfo getAppInfo() {
        return info;
    }

    /** Nothing is loaded lazily here: the instance is complete once it exists. */
    public void ensureInitialized() {
    }

    // ---- session ----

    public String getToken() {
        return info.getToken();
    }

    public String getAccessToken() {
        return info.getToken();
    }

    public String getPddId() {
        return info.getPddId();
    }

    /** The id the long-link (Titan) client is known by: the pdd id. */
    public String getTitanId() {
        return info.getPddId();
    }

    public long getUid() {
        return info.getUid();
    }

    /** The uid as text while signed in, else "". */
    public String getUserId() {
        return info.getUserId();
    }

    public String getUin() {
        return info.getUin();
    }

    public String getAcid() {
        return info.getAcid();
    }

    public int getUserRole() {
        return info.getUserRole();
    }

    public int getCurrentUserRole() {
        return info.getUserRole();
    }

    public boolean isLogin() {
        return info.isLogin();
    }

    public boolean isLoggedIn() {
        return info.isLogin();
    }

    public String getInstallToken() {
        return info.getInstallToken();
    }

    /** The install token, sent as the ETag header and cookie. */
    public String getEtag() {
        return info.getInstallToken();
    }

    /** The device IMEI, "" where it can't be read. */
    public String getDeviceId() {
        return info.getImei();
    }

    public String getBackupDeviceId() {
        return info.getInstallToken();
    }

    /** The app, session and WebView details, one "key: value" a line. */
    public String getUserInfo() {
        return info.getUserInfo();
    }

    // ---- app ----

    public Application getApplication() {
        return info.getApplication();
    }

    public Application getContext() {
        return info.getApplication();
    }

    public String getChannel() {
        return info.getChannel();
    }

    public String getAppVersion() {
        return info.getAppVersion();
    }

    public String getRealVersionName() {
        return info.getRealAppVersion();
    }

    public long getAppVersionCode() {
        return info.getAppVersionCode();
    }

    public String getCommitId() {
        return info.getCommitId();
    }

    public long getVolantisCode() {
        return info.getInternalNo();
    }

    public String getUserAgent() {
        return info.getUserAgent();
    }

    public int getX5Version() {
        return info.getTbsVersion();
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The app details attached to reports. */
    public Map<String, String> getCustomData() {
        return info.getHeaders();
    }

    /** The platform code the SDKs report for Android, as MonitorServiceImpl's report callback does. */
    public String getPlatform() {
        return "2";
    }

    /**
     * Whether the H5 pages come from the configured (alternate) domain: the same switch
     * ProdHostConfig reads to choose its H5 host.
     */
    public boolean isAlternateDomain() {
        return AbTestManager.getInstance().isFlowControl("ab_tz_config_host_21500", true);
    }

    public String getAppId() {
        return HostConfig.getInstance().getAppId();
    }

    public Map<String, String> getExtras() {
        return info.getExtras();
    }

    public void setLaunchTime(long launchTime) {
        info.setStartTime(launchTime);
    }

    public boolean isMainProcess() {
        return info.isMainProcess();
    }

    /** True outside the production hosts. */
    public boolean isTestEnv() {
        return info.isTestEnv();
    }

    public boolean isDebug() {
        return info.isDebug();
    }

    public boolean isPrivacyAgreed() {
        return UserProtocolHelper.isUserAgreed();
    }

    /** Certificate pinning is off in HostConfig's debug mode. */
    public boolean isCertPinningDisabled() {
        return HostConfig.isDebugMode();
    }

    // ---- foreground ----

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        if (this.foreground == foreground) {
            return;
        }
        this.foreground = foreground;
        for (ForegroundListener listener : foregroundListeners) {
            listener.onForegroundChanged(foreground);
        }
    }

    public void addForegroundListener(ForegroundListener listener) {
        if (listener != null && !foregroundListeners.contains(listener)) {
            foregroundListeners.add(listener);
        }
    }
}
