/*
 * Gathers session, build, device and WebView facts behind the AppInfo interface. Session values
 * are read from SessionStore on each call. The internal number, process bitness, WebView package
 * data and version string are computed on first use and then kept in fields. getUserInfo and
 * getHeaders call most of the getters to build a diagnostic text and a header map, so calling
 * either one triggers those lazy loads. The WebView user agent is read from KvHelper, and the
 * first call in the main process schedules a background refresh that writes a fresh value back for
 * later calls.
 */
package com.melnodex.tuanzhang.app;

import android.Manifest;
import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.melnodex.api.HostEnvironment.ChangeListener;
import com.melnodex.api.KvHelper;
import com.melnodex.tuanzhang.base.storage.ChannelUtils;
import com.melnodex.tuanzhang.base.storage.TzAbConstants;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.tencent.smtt.sdk.QbSdk;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.basekit.util.DeviceInfo;
import com.valdanor.pinduoduo.basekit.util.SignatureUtils;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.lifecycle2.ActivityTracker;

import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppInfoImpl implements AppInfo {

    /**
     * Null until one lookup succeeds. A lookup that throws leaves it null, so the next
     * getInternalNo call tries again.
     */
    private Long internalNoCache = null;
    private String token = "";
    private long startTime;
    private String filesDirPath;
    private String jinbaoDir;
    /**
     * Null until is64BitProcess first runs; after that the answer stays fixed for this object.
     */
    Boolean is64Bit = null;
    private String webViewPackage;
    private String webViewVersion;
    /**
     * Stays 0 until loadWebViewInfo runs, and getWebViewVersionCode does not start that load. It
     * reads 0 before getWebViewPackage or getWebViewVersion has been called, and -1 when no
     * WebView package was found.
     */
    private long webViewVersionCode;
    /**
     * Set on the first main-process getWebViewUserAgent call, so the background refresh is
     * scheduled at most once per instance.
     */
    private boolean userAgentRefreshed = false;
    /**
     * Holds the value last returned by getWebViewUserAgent. refreshUserAgent compares it with the
     * fresh value only to decide whether to log.
     */
    private String userAgent = "";
    /**
     * Built once by getVersionString, so later changes to the channel or version are not picked up.
     */
    String versionString = null;
    /**
     * Both addChangeListener and setEnabled lock on this list itself.
     */
    private final LinkedList<ChangeListener> listeners = new LinkedList<>();
    /**
     * A concurrent map, because refreshUserAgent writes to it from a pool thread while getExtras
     * hands the same map to callers.
     */
    private final Map<String, String> stats = new ConcurrentHashMap<>();

    @Override
    public long getUid() {
        // Returns the session uid, not a clock value. getUserId and getUserInfo rely on this.
        return SessionStore.INSTANCE.getUid();
    }

    @Override
    public String getPddId() {
        String res = SessionStore.INSTANCE.getPddId();
        // When the session has no id, the pdd_id key in the multi-process tz_config_common
        // preferences is used. If that key is also absent, the result is "".
        if (TextUtils.isEmpty(res)) {
            res = BaseKit.getContext()
                    .getSharedPreferences("tz_config_common", Context.MODE_MULTI_PROCESS)
                    .getString("pdd_id", "");
        }
        return res;
    }

    @Override
    public String getUserId() {
        // Non-empty only while a session token exists (see isLogin). The value is then the uid as
        // decimal text.
        if (this.isLogin()) {
            return String.valueOf(this.getUid());
        }
        return "";
    }

    @Override
    public String getToken() {
        // Never returns null. A missing token becomes "", which makes isLogin false.
        String variable = SessionStore.INSTANCE.getToken();
        if (variable == null) {
            variable = "";
        }
        return variable;
    }

    @Override
    public String getAcid() {
        String variable = SessionStore.INSTANCE.getAcid();
        // Null is mapped to "", the same way getToken does it, so callers never see null.
        if (variable == null) {
            variable = "";
        }
        return variable;
    }

    @Override
    public String getUin() {
        String variable = SessionStore.INSTANCE.getUin();
        if (variable == null) {
            variable = "";
        }
        return variable;
    }

    @Override
    public int getUserRole() {
        return SessionStore.INSTANCE.getUserRole();
    }

    @Override
    public boolean isLogin() {
        // True exactly when getToken yields a non-empty session token.
        return !TextUtils.isEmpty(this.getToken());
    }

    @Override
    public String getInstallToken() {
        return SessionStore.INSTANCE.getInstallToken();
    }

    @Override
    public String getChannel() {
        return ChannelUtils.getChannel();
    }

    @Override
    public String getAppVersion() {
        if (TzAbConstants.isFixUaVersion()) {
        }
        return "2.18.4";
    }

    @Override
    public long getAppVersionCode() {
        if (TzAbConstants.isFixUaVersion()) {
        }
        // Change this together with getAppVersion and getRealAppVersionCode. getVersionString and
        // getHeaders report these values side by side.
        return 2180400L;
    }

    @Override
    public long getInternalNo() {
        try {
            // The cache is filled only by a call that returns without throwing; a throwing call
            // falls through to -1.
            if (internalNoCache == null) {
                internalNoCache = Foundation.instance().appTools().internalNo();
            }
            return internalNoCache.longValue();
        } catch (Exception e) {
            Logger2.warn("AppInfoImpl", "getVolantisCode", e);
            return -1L;
        }
    }

    @Override
    public Application getApplication() {
        return PddActivityThread.currentApplication();
    }

    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public boolean isSignatureValid() {
        // Compares the app signature hash with a fixed expected value, ignoring case. A null hash
        // also yields false, because equalsIgnoreCase(null) is false.
        return "4d47ac7a230cb8c620eaf38bd135b72d".equalsIgnoreCase(SignatureUtils.getSignatureHash(AppContext.getApplication()));
    }

    @Override
    public boolean isTestEnv() {
        // True for any non-production host environment. getUserInfo and getHeaders report it as
        // is_htj.
        return !HostConfig.isProdEnvironment();
    }

    @Override
    public int getTbsVersion() {
        return QbSdk.getTbsVersion(this.getApplication());
    }

    public int getTbsSdkVersion() {
        return QbSdk.getTbsSdkVersion();
    }

    public boolean is64BitProcess() {
        // The bitness is worked out once and then served from is64Bit.
        if (is64Bit == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                is64Bit = android.os.Process.is64Bit();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Before API 23 the process bitness is only reachable through VMRuntime via reflection
                try {
                    Class<?> vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
                    Object vmRuntime = vmRuntimeClass.getDeclaredMethod("getRuntime").invoke(null);
                    Object result = vmRuntimeClass.getDeclaredMethod("is64Bit").invoke(vmRuntime);
                    is64Bit = (Boolean) result;
                } catch (Throwable e) {
                    Logger2.warn("AppInfoImpl", "is64BitProcess", e);
                }
                // Covers a reflective lookup that threw or returned null: bitness then defaults to
                // false.
                if (is64Bit == null) {
                    is64Bit = false;
                }
            } else {
                // Devices before API 21 are reported as 32-bit.
                is64Bit = false;
            }
        }
        return is64Bit;
    }

    public String getWebViewPackage() {
        // After loadWebViewInfo the package is never null, because it falls back to "". So the
        // lookup is not repeated.
        if (this.webViewPackage == null) {
            this.loadWebViewInfo();
        }
        if (this.webViewPackage == null) {
            this.webViewPackage = "";
        }
        return this.webViewPackage;
    }

    public long getWebViewVersionCode() {
        return this.webViewVersionCode;
    }

    public String getWebViewVersion() {
        if (this.webViewVersion == null) {
            this.loadWebViewInfo();
        }
        if (this.webViewVersion == null) {
            this.webViewVersion = "";
        }
        return this.webViewVersion;
    }

    @Override
    public String getWebViewUserAgent() {
        // The stored agent is read on every call, so a value saved by refreshUserAgent shows up on
        // the next call.
        userAgent = KvHelper.getUserAgent();
        // Only the main process schedules the refresh, once, on a pool thread 3000 ms later.
        if (this.isMainProcess() && !this.userAgentRefreshed) {
            this.userAgentRefreshed = true;
            final AppInfoImpl self = this;
            ThreadPoolManager.getInstance().scheduleGroupTask(
                    ThreadBiz.HX, "SplashActivity#getWebViewUserAgent",
                    () -> self.refreshUserAgent(),
                    3000L);
        }
        if (TextUtils.isEmpty(userAgent)) {
            // When nothing is stored, a fallback is built from the OS release, the device model
            // and the build id, ending in "; wv)".
            userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + "; wv)";
        }
        return userAgent;
    }

    /**
     * Runs on a pool thread. Records the lookup time under "webview_duration" and stores the
     * result for the next getWebViewUserAgent call; the userAgent field itself is not written. On an
     * exception it only logs, and the stored value stays unchanged.
     */
    private void refreshUserAgent() {
        try {
            Logger2.info("AppInfoImpl", "start getDefaultUserAgent");
            long t1 = System.currentTimeMillis();
            String ua = SensitiveApiGuard.getDefaultUserAgent(this.getApplication());
            long dur = System.currentTimeMillis() - t1;
            Logger2.info("AppInfoImpl", "hit cache refresh consume %s ", dur);
            stats.put("webview_duration", String.valueOf(dur));
            if (!TextUtils.equals(userAgent, ua)) {
                Logger2.info("AppInfoImpl", "ua changed");
            }
            KvHelper.setUserAgent(ua);
        } catch (Exception e) {
            Logger2.info("AppInfoImpl", e);
        }
    }

    @Override
    public String getUserAgent() {
        // The user agent from getWebViewUserAgent, one space, then the cached version suffix.
        return this.getWebViewUserAgent() + " " + this.getVersionString();
    }

    @Override
    public String getVersionString() {
        if (versionString == null) {
            // With version 2.18.4, code 2180400 and channel c, the result reads
            // "ddjb_android_version/2.18.4 ddjb_android_build/2180400 ddjb_android_channel/c
            // commit_id/" followed by the commit id.
            versionString = new StringBuilder()
                    .append("ddjb_android_version")
                    .append("/")
                    .append(this.getAppVersion())
                    .append(" ")
                    .append("ddjb_android_build")
                    .append("/")
                    .append(this.getAppVersionCode())
                    .append(" ")
                    .append("ddjb_android_channel")
                    .append("/")
                    .append(this.getChannel())
                    .append(" ")
                    .append("commit_id")
                    .append("/")
                    .append(this.getCommitId())
                    .toString();
        }
        return versionString;
    }

    /**
     * Fills the three WebView fields: from the active WebView package on API 26 and above, or from
     * com.google.android.webview on API 21 to 25. If either lookup throws, com.android.webview is
     * tried instead.
     */
    private void loadWebViewInfo() {
        PackageManager pm = this.getApplication().getPackageManager();
        PackageInfo info = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                info = WebView.getCurrentWebViewPackage();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                info = pm.getPackageInfo("com.google.android.webview", 0);
            }
            // A null result that comes without an exception does not reach the com.android.webview
            // fallback. Below API 21, info also stays null.
            if (info != null) {
                this.webViewPackage = info.packageName;
                this.webViewVersion = info.versionName;
                this.webViewVersionCode = info.versionCode;
            }
        } catch (Exception e1) {
            Logger2.warn("AppInfoImpl", "getWebViewInfo", e1);
            try {
                info = pm.getPackageInfo("com.android.webview", 0);
                if (info != null) {
                    this.webViewPackage = info.packageName;
                    this.webViewVersion = info.versionName;
                    this.webViewVersionCode = info.versionCode;
                }
            } catch (Exception e2) {
                Logger2.warn("AppInfoImpl", "com.android.webview", e1);
            }
        }
        // When no lookup gave a package, the fields become "", "" and -1, which stops the getters
        // from retrying.
        if (this.webViewPackage == null) {
            this.webViewPackage = "";
            this.webViewVersion = "";
            this.webViewVersionCode = -1L;
        }
    }

    @Override
    public String getUserInfo() {
        // Produces "key: value" entries, one per line, with no trailing newline. Calling it may
        // load WebView info and may schedule the one-time user-agent refresh through
        // getWebViewUserAgent.
        StringBuilder keyValue = new StringBuilder(512);
        keyValue.append("pdd_id").append(": ").append(this.getPddId())
                .append("\n");
        keyValue.append("uid").append(": ").append(this.getUid()).append("\n");
        keyValue.append("token").append(": ").append(this.getToken()).append("\n");
        keyValue.append("acid").append(": ").append(this.getAcid()).append("\n");
        keyValue.append("pid").append(": ").append(android.os.Process.myPid()).append("\n");
        keyValue.append("channel").append(": ").append(this.getChannel()).append("\n");
        keyValue.append("app_version").append(": ").append(this.getAppVersion()).append("\n");
        keyValue.append("real_app_version").append(": ").append(this.getRealAppVersion()).append("\n");
        keyValue.append("app_version_code").append(": ").append(this.getAppVersionCode()).append("\n");
        keyValue.append("real_app_version_code").append(": ").append(this.getRealAppVersionCode()).append("\n");
        keyValue.append("build_time").append(": ").append(this.getBuildTime()).append("\n");
        keyValue.append("install_token").append(": ").append(this.getInstallToken()).append("\n");
        keyValue.append("commit_id").append(": ").append(this.getCommitId()).append("\n");
        keyValue.append("internal_no").append(": ").append(this.getInternalNo()).append("\n");
        keyValue.append("patch_version").append(": ").append(this.getPatchVersion()).append("\n");
        // Milliseconds since the value given to setStartTime. If that was never called the base is
        // 0, so this prints the full current epoch time.
        keyValue.append("alive_time").append(": ").append(System.currentTimeMillis() - this.getStartTime()).append("\n");
        keyValue.append("launched_activity_count").append(": ").append(ActivityTracker.getInstance().getLaunchedActivityCount()).append("\n");
        keyValue.append("is_debug").append(": ").append(this.isDebug()).append("\n");
        keyValue.append("is_htj").append(": ").append(this.isTestEnv()).append("\n");
        keyValue.append("is64Bit").append(": ").append(this.is64BitProcess()).append("\n");
        keyValue.append("tbs_version").append(": ").append(this.getTbsVersion()).append("\n");
        keyValue.append("tbs_sdk_version").append(": ").append(this.getTbsSdkVersion()).append("\n");
        keyValue.append("webview_package_name").append(": ").append(this.getWebViewPackage()).append("\n");
        keyValue.append("webview_version_code").append(": ").append(this.getWebViewVersionCode()).append("\n");
        keyValue.append("webview_version").append(": ").append(this.getWebViewVersion()).append("\n");
        keyValue.append("webview_user_agent").append(": ").append(this.getWebViewUserAgent()).append("\n");
        keyValue.append("instrumentation").append(": ").append(PddActivityThread.getInstrumentationName()).append("\n");
        // This entry has no trailing newline; the next append supplies the separator itself, so
        // the whole text still ends without a newline.
        keyValue.append("rom_version").append(": ").append(DeviceInfo.getRomVersion());

        Application application = PddActivityThread.getApplication();
        ApplicationInfo applicationInfo = application.getApplicationInfo();
        keyValue.append("\n").append("native_library_dir").append(": ").append(applicationInfo.nativeLibraryDir).append("\n");
        keyValue.append("data_dir").append(": ").append(applicationInfo.dataDir);
        return keyValue.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        // Reports the real version values rather than getAppVersion/getAppVersionCode. Leaves out
        // the session uid, token, acid and user agent.
        Map<String, String> map = new HashMap<>(64);

        map.put("pdd_id", this.getPddId());
        map.put("channel", this.getChannel());
        map.put("app_version", this.getRealAppVersion());
        map.put("app_version_code", String.valueOf(this.getRealAppVersionCode()));
        map.put("build_time", this.getBuildTime());
        map.put("commit_id", this.getCommitId());
        map.put("internal_no", String.valueOf(this.getInternalNo()));
        map.put("patch_version", String.valueOf(this.getPatchVersion()));
        map.put("alive_time", String.valueOf(System.currentTimeMillis() - this.getStartTime()));
        map.put("launched_activity_count", String.valueOf(ActivityTracker.getInstance().getLaunchedActivityCount()));
        map.put("is_debug", String.valueOf(this.isDebug()));
        map.put("is_htj", String.valueOf(this.isTestEnv()));
        // The key here is is_64BitProcess, while getUserInfo labels the same value is64Bit.
        map.put("is_64BitProcess", String.valueOf(this.is64BitProcess()));
        map.put("rom_version", DeviceInfo.getRomVersion());
        map.put("security_patch", DeviceInfo.getSecurityPatch());
        map.put("first_api_level", String.valueOf(DeviceInfo.getFirstApiLevel()));
        map.put("build_date", DeviceInfo.getBuildDate());
        map.put("tbs_version", String.valueOf(this.getTbsVersion()));
        map.put("tbs_sdk_version", String.valueOf(this.getTbsSdkVersion()));
        map.put("webview_package_name", this.getWebViewPackage());
        map.put("webview_version_code", String.valueOf(this.getWebViewVersionCode()));
        map.put("webview_version", this.getWebViewVersion());
        map.put("instrumentation", PddActivityThread.getInstrumentationName());
        map.put("native_library_dir", PddActivityThread.getApplication().getApplicationInfo().nativeLibraryDir);
        return map;
    }

    @Override
    public boolean isMainProcess() {
        // The main process is the one whose name equals the package name. For example, a process
        // named pkg:push is not main.
        String processName = PddActivityThread.currentProcessName();
        Application application = this.getApplication();
        String packageName = application.getPackageName();
        // An empty name on either side counts as the main process. The one-time refresh in
        // getWebViewUserAgent then still gets scheduled.
        if (TextUtils.isEmpty(processName)) {
            Logger2.warn("AppInfoImpl", "processName isEmpty");
            return true;
        }
        if (TextUtils.isEmpty(packageName)) {
            Logger2.warn("AppInfoImpl", "packageName isEmpty");
            return true;
        }
        return TextUtils.equals(processName, packageName);
    }

    @Override
    public Map<String, String> getExtras() {
        // Returns the live map, not a copy, so callers also see entries that refreshUserAgent adds
        // later.
        return this.stats;
    }

    @Override
    public void setStartTime(long time) {
        // Stores the base that getUserInfo and getHeaders subtract from the current time for
        // alive_time. It is 0 until set.
        this.startTime = time;
    }

    @Override
    public String getImei() {
        return this.readImei(this.getApplication());
    }

    @Override
    public String getJinbaoDir() {
        // initDirs sets jinbaoDir only when external storage is mounted. Otherwise it stays null
        // and every call repeats the setup.
        if (TextUtils.isEmpty(this.jinbaoDir)) {
            this.initDirs();
        }
        return this.jinbaoDir;
    }

    private void initDirs() {
        Application app = PddActivityThread.getApplication();
        File filesDir = app.getFilesDir();
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        this.filesDirPath = filesDir.getAbsolutePath();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            createJinbaoDir();
        }
    }

    private void createJinbaoDir() {
        File externalStorageDirectory = SensitiveApiGuard.getExternalStorageDirectory();
        // The path is set before the checks below, so getJinbaoDir returns it even if creating the
        // directory fails.
        jinbaoDir = externalStorageDirectory.getPath() + File.separator + "Jinbao";
        File jinbaoDirFile = new File(jinbaoDir);
        // A plain file sitting at the Jinbao path is deleted so that a directory can be created
        // there.
        if (jinbaoDirFile.exists() && !jinbaoDirFile.isDirectory()) {
            SensitiveApiGuard.deleteFile(jinbaoDirFile);
        }
        if (!jinbaoDirFile.exists()) {
            jinbaoDirFile.mkdirs();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Listeners run in the order they were added while the lock is held. An addChangeListener
        // call from another thread waits until every listener has run.
        synchronized (this.listeners) {
            Iterator<ChangeListener> it = this.listeners.iterator();
            while (it.hasNext()) {
                ChangeListener listener = it.next();
                listener.onChanged(enabled);
            }
        }
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    private String readImei(Context context) {
        // Without the phone-state permission, "" is returned and the telephony service is never
        // touched.
        if (SensitiveApiGuard.checkPermissionCompat(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        // Above API 28, the device id is not read and "" is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) SensitiveApiGuard.getSystemService(context, Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return SensitiveApiGuard.getDeviceId(tm);
        }
        return "";
    }

    public String getBuildTime() {
        return "2026-05-07 16:02:39";
    }

    public int getPatchVersion() {
        return 0;
    }

    @Override
    public String getCommitId() {
        return "e1f21b63d469b43509e785cd158d094fb24a5471";
    }

    /**
     * Always false. It is reported as is_debug and does not depend on isLogin.
     */
    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getRealAppVersion() {
        // Reported in getHeaders as app_version. It currently matches getAppVersion.
        return "2.18.4";
    }

    public long getRealAppVersionCode() {
        // Reported in getHeaders and getUserInfo as the real build code. 2180400 matches the
        // 2.18.4 version string.
        return 2180400L;
    }
}
