/*
 * Wraps Android and Java calls that read device, network, storage or clipboard data, or that exit,
 * record, schedule or hold the device awake, behind one static gate. Most wrappers ask the current
 * ApiPolicy whether it is enabled. If it is, they forward to the platform call. If not, they hand
 * a stack trace of the caller to the policy's report method and then return a neutral value or
 * skip the action. The policy starts as NoOpPolicy and can be swapped through setPolicy. Two
 * values are memoised: the Android ID in a process-wide map, and the subscriber ID through the
 * policy's own key-value storage.
 */
package xmg.mobilebase.privacy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.Ringtone;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

/**
 * 敏感API 调用的统一入口，由 ApiPolicy 决定是否放行，未放行时上报调用栈
 */
public class SensitiveApiGuard {
    /**
     * Process-wide memo map for getOrCreateCached. Its only key is the Android ID entry written by
     * getSecureSetting, and no entry is ever removed.
     */
    private static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

    /**
     * Read by every guarded call at call time. It is volatile, so a policy installed by setPolicy
     * on one thread is seen by calls on other threads. It starts as NoOpPolicy, which enables all
     * calls.
     */
    private static volatile ApiPolicy policy = createDefaultPolicy();

    /**
     * Replaces the policy for all later calls. A null argument fails with a NullPointerException
     * whose message is impl, and the current policy stays in place.
     */
    public static void setPolicy(ApiPolicy impl) {
        Objects.requireNonNull(impl, "impl");
        policy = impl;
    }

    private static ApiPolicy createDefaultPolicy() {
        return new NoOpPolicy();
    }

    /**
     * Every caller passes the stack trace string built from a fresh Throwable, so the policy
     * receives the call path under the fixed tag SENSITIVE_API.
     */
    private static void report(String apiName) {
        policy.report("SENSITIVE_API", apiName);
    }

    /**
     * When disabled, this reports and returns the empty string. When enabled, the android_id key
     * goes through the process cache, and every other key is read from Settings.Secure on each
     * call.
     */
    public static String getSecureSetting(final ContentResolver resolver, final String key) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
        if ("android_id".equals(key)) {
            // The cache key does not include the resolver, so the first non-null ID that is read
            // serves all later callers for the life of the process.
            return (String) getOrCreateCached("getSystemAndroidId", new ObjectProvider() {
                @Override
                public Object create() {
                    String systemAndroidId = Settings.Secure.getString(resolver, key);
                    // An empty first read is retried once, and whatever the second read returns is
                    // what gets cached, unless it is null.
                    return TextUtils.isEmpty(systemAndroidId)
                            ? Settings.Secure.getString(resolver, key)
                            : systemAndroidId;
                }
            });

        }
        return Settings.Secure.getString(resolver, key);
    }

    /**
     * getCarrierName and getNetworkName both forward to getNetworkOperatorName, so when enabled
     * they return the same value.
     */
    public static String getCarrierName(TelephonyManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return manager.getNetworkOperatorName();
    }

    public static String getNetworkName(TelephonyManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return manager.getNetworkOperatorName();
    }

    /**
     * Returns the empty string without consulting the policy or reporting, and never reads the
     * WifiInfo. getBssid below behaves the same way.
     */
    public static String getSsid(WifiInfo info) {
        return "";
    }

    public static String getBssid(WifiInfo info) {
        return "";
    }

    /**
     * When disabled this returns 0, and getRssi below does the same.
     */
    public static int getIpAddress(WifiInfo info) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return info.getIpAddress();
    }

    public static int getRssi(WifiInfo info) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return info.getRssi();
    }

    /**
     * The disabled path hands back a new mutable empty list rather than null, so callers can
     * iterate without a null check.
     */
    public static List<WifiConfiguration> getConfiguredNetworks(WifiManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }
        return manager.getConfiguredNetworks();
    }

    /**
     * When disabled this returns a freshly constructed ServiceState rather than the device's
     * state, and never null.
     */
    public static ServiceState getServiceState(TelephonyManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new ServiceState();
        }
        return manager.getServiceState();
    }

    /**
     * When disabled this returns null, unlike most wrappers here, so callers must check the result
     * before reading fields of the WifiInfo.
     */
    public static WifiInfo getConnectionInfo(WifiManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return null;
        }
        return manager.getConnectionInfo();
    }

    /**
     * Void wrappers like this one skip the platform action when disabled and give the caller no
     * signal beyond the report. Here the listener is never registered, so it receives no events.
     */
    public static void listenPhoneState(TelephonyManager manager, PhoneStateListener listener, int events) {
        if (policy.isEnabled()) {
            manager.listen(listener, events);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * When disabled this returns false, which looks to the caller like an empty clipboard.
     */
    public static boolean hasPrimaryClip(ClipboardManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return false;
        }
        return manager.hasPrimaryClip();
    }

    /**
     * When disabled this returns a new Location that carries only the requested provider name. It
     * is never null, so a null check cannot tell it apart from a real reading.
     */
    public static Location getLastKnownLocation(LocationManager manager, String provider) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new Location(provider);
        }
        return manager.getLastKnownLocation(provider);
    }

    /**
     * When enabled, the subscriber ID is fetched through getOrComputeString under the key
     * getSubscriberId. Whether the manager is read again later depends on the policy's contains
     * and put. With NoOpPolicy, contains is always false, so the manager is queried on every call.
     */
    public static String getSubscriberId(final TelephonyManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return getOrComputeString("getSubscriberId", new StringProvider() {
            @Override
            public String get() {
                return manager.getSubscriberId();
            }
        });
    }


    /**
     * When disabled, the clipboard contents are left unchanged.
     */
    public static void setPrimaryClip(ClipboardManager manager, ClipData data) {
        if (policy.isEnabled()) {
            manager.setPrimaryClip(data);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * When disabled this returns false, the same value registerListener gives for a failed
     * registration, so callers treat the listener as not registered.
     */
    public static boolean registerSensorListener(SensorManager manager, SensorEventListener listener, Sensor sensor, int sensorDelay) {
        if (policy.isEnabled()) {
            return manager.registerListener(listener, sensor, sensorDelay);
        } else {
            report(Log.getStackTraceString(new Throwable()));
            return false;
        }
    }

    /**
     * Both alarm wrappers drop the alarm entirely when disabled, so the PendingIntent is never
     * scheduled.
     */
    public static void setExactAlarm(AlarmManager manager, int type, long trigger, PendingIntent operation) {
        if (policy.isEnabled()) {
            manager.setExact(type, trigger, operation);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }
    public static void setAlarm(AlarmManager manager, int type, long trigger, PendingIntent operation) {
        if (policy.isEnabled()) {
            manager.set(type, trigger, operation);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Never consults the policy. Every call reports its stack trace and returns the empty string,
     * and the manager is never queried.
     */
    public static String getDeviceId(final TelephonyManager manager) {
        report(Log.getStackTraceString(new Throwable()));
        return "";
    }

    /**
     * When disabled this returns 0 without reading the manager, as the other int-valued wrappers
     * here also do.
     */
    public static int getDataNetworkType(TelephonyManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return manager.getDataNetworkType();
    }

    /**
     * When disabled this returns null, which is also what getDefaultSensor returns for a sensor
     * type the device lacks.
     */
    public static Sensor getDefaultSensor(SensorManager manager, int sensorType) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return null;
        }
        return manager.getDefaultSensor(sensorType);
    }

    /**
     * When disabled this returns null, the same result callers get from an empty clipboard.
     */
    public static ClipData getPrimaryClip(ClipboardManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return null;
        }
       return manager.getPrimaryClip();
    }

    /**
     * When disabled this returns a description with an empty label and no MIME types, instead of
     * null.
     */
    public static ClipDescription getPrimaryClipDescription(ClipboardManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new ClipDescription("", new String[0]);
        }
        return manager.getPrimaryClipDescription();
    }


    public static int getProfileConnectionState(BluetoothAdapter adapter, int profile) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return adapter.getProfileConnectionState(profile);
    }

    public static boolean isBluetoothEnabled(BluetoothAdapter adapter) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return false;
        }
        return adapter.isEnabled();
    }

    /**
     * When disabled this returns 0 without querying the context. checkSelfPermissionCompat and
     * checkPermissionCompat below use the same fallback.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return context.checkSelfPermission(permission);
    }
    /**
     * The array-returning storage wrappers fall back to a zero-length array, so a loop over the
     * result runs zero times.
     */
    public static File[] getExternalMediaDirs(Context context) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new File[0];
        }
        return context.getExternalMediaDirs();
    }

    public static File[] getExternalCacheDirs(Context context) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new File[0];
        }
        return context.getExternalCacheDirs();
    }

    /**
     * The single-directory storage wrappers fall back to new File with an empty path rather than
     * null, so callers that only null-check will go on to use that empty path.
     */
    public static File getExternalCacheDir(Context context) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new File("");
        }
        return context.getExternalCacheDir();
    }

    public static File getExternalFilesDir(Context context, String type) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new File("");
        }
        return context.getExternalFilesDir(type);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new File[0];
        }
        return context.getExternalFilesDirs(type);
    }

    /**
     * Only the telephony service is gated. Every other name goes straight to the context with no
     * policy check or report. TextUtils.equals treats a null name as not matching, so a null name
     * is also passed through.
     */
    public static Object getSystemService(Context context, String name) {
        if (TextUtils.equals(name, Context.TELEPHONY_SERVICE)) {
            if (!policy.isEnabled()) {
                report(Log.getStackTraceString(new Throwable()));
                return null;
            }
        }
        return context.getSystemService(name);
    }

    /**
     * Only a request for exactly TelephonyManager.class is gated. All other classes pass straight
     * to the context.
     */
    public static Object getSystemServiceByClass(Context context, Class clazz) {
        if (TelephonyManager.class.equals(clazz)) {
            if (!policy.isEnabled()) {
                report(Log.getStackTraceString(new Throwable()));
                return null;
            }
        }
        return context.getSystemService(clazz);
    }


    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }
        return manager.getRunningAppProcesses();
    }

    /**
     * The three AudioRecord wrappers each check the policy on their own. If the policy changes
     * between start, stop and release, any one of them can be skipped while the others run.
     */
    public static void startRecording(AudioRecord record) {
        if (policy.isEnabled()) {
            record.startRecording();
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void stopRecording(AudioRecord audioRecord) {
        if (policy.isEnabled()) {
            audioRecord.stop();
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void releaseRecord(AudioRecord record) {
        if (policy.isEnabled()) {
            record.release();
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Goes through ActivityCompat, while requestPermissions further down calls the Activity method
     * directly. Both are skipped when disabled, so no permission result callback arrives.
     */
    public static void requestPermissionsCompat(Activity activity, String[] permissions, int requestCode) {
        if (policy.isEnabled()) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }


    /**
     * When disabled, nothing is released. acquireWakeLock below is gated by the same check.
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (policy.isEnabled()) {
            wakeLock.release();
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void acquireWakeLock(PowerManager.WakeLock wakeLock) {
        if (policy.isEnabled()) {
            wakeLock.acquire();
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * CameraAccessException can only come from the enabled path. When disabled, the camera is not
     * opened and the state callback is never invoked.
     */
    public static void openCamera(CameraManager manager, String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
        if (policy.isEnabled()) {
            manager.openCamera(cameraId, callback, handler);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    public static String getRingtoneTitle(Ringtone ringtone, Context context) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return ringtone.getTitle(context);
    }

    /**
     * The null check runs before the policy check. A null argument therefore returns the literal
     * text null even when disabled, and nothing is reported.
     */
    public static String describeNetworkCapabilities(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return "null";
        }
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return capabilities.toString();
    }

    /**
     * When enabled, deletion is done by FileUtils.delete. When disabled this returns false as if
     * the delete had failed, and the file is left in place.
     */
    public static boolean deleteFile(File file) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return false;
        }
        return FileUtils.delete(file);
    }

    /**
     * When disabled, the process keeps running past this call. exitRuntime and killProcess below
     * follow the same pattern.
     */
    public static void exitProcess(int statusCode) {
        if (policy.isEnabled()) {
            System.exit(statusCode);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    public static int checkSelfPermissionCompat(Context context, String permissions) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return androidx.core.content.PermissionChecker.checkSelfPermission(context, permissions);
    }

    /**
     * When disabled this returns an empty Uri built with no parts, not null.
     */
    public static Uri getContentUri(String volumeName) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new Uri.Builder().build();
        }
        return MediaStore.Files.getContentUri(volumeName);
    }

    public static File getExternalStoragePublicDirectory(String type) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new File("");
        }
        return Environment.getExternalStoragePublicDirectory(type);
    }

    public static File getExternalStorageDirectory() {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new File("");
        }
        return Environment.getExternalStorageDirectory();
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (policy.isEnabled()) {
            activity.requestPermissions(permissions,requestCode);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Uses the Runtime passed in by the caller and calls exit on it only when enabled.
     */
    public static void exitRuntime(Runtime runtime, int code) {
        if (policy.isEnabled()) {
            runtime.exit(code);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }

    }

    public static void startPreview(Camera camera) {
        if (policy.isEnabled()) {
            camera.startPreview();
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    public static String getDefaultUserAgent(Context context) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * Goes through ContextCompat rather than the context directly. The disabled fallback is 0,
     * like the other permission checks.
     */
    public static int checkPermissionCompat(Context context, String permission) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission);
    }

    public static void killProcess(int pid) {
        if (policy.isEnabled()) {
            android.os.Process.killProcess(pid);
        } else {
            report(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * When disabled this returns the empty string rather than an address literal.
     */
    public static String getHostAddress(InetAddress inetAddress) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
     return inetAddress.getHostAddress();
    }

    public static String getSimOperator(TelephonyManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return manager.getSimOperator();
    }

    public static String getSimOperatorName(TelephonyManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
       return manager.getSimOperatorName();
    }

    public static int getPhoneType(TelephonyManager manager) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return manager.getPhoneType();
    }

    public static String getExtraInfo(NetworkInfo info) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return "";
        }
       return info.getExtraInfo();
    }

    /**
     * When disabled this returns a new empty list, so callers see no matching activities.
     */
    public static List<ResolveInfo> queryIntentActivities(PackageManager manager, Intent intent, int defaultExcludeFlag) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }
        return manager.queryIntentActivities(intent, defaultExcludeFlag);
    }

    /**
     * When disabled this returns null, the same value getLaunchIntentForPackage gives when the
     * package has no launch activity.
     */
    public static Intent getLaunchIntentForPackage(PackageManager manager, String packageName) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return null;
        }
        return manager.getLaunchIntentForPackage(packageName);
    }
    
    /**
     * When disabled this returns null rather than an empty Enumeration, so callers looping with
     * hasMoreElements must check the result first.
     */
    public static Enumeration<InetAddress> getInetAddresses(NetworkInterface ni) {
        if (!policy.isEnabled()) {
            report(Log.getStackTraceString(new Throwable()));
            return null;
        }
        return ni.getInetAddresses();
    }

    /**
     * The check and the insert are separate steps. An entry is never evicted, so the first
     * non-null computed value wins for the process lifetime; a null is not cached.
     */
    private static Object getOrCreateCached(String key, ObjectProvider provider) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        // Example: a first call reads null and nothing is stored. A second call computes the ID
        // and stores it. A third call returns the stored value without calling create.
        Object value = provider.create();
        if (value != null) {
            cache.put(key, value);
        }
        return value;
    }

    /**
     * Callback for getOrCreateCached. create may return null, which is passed back to the caller
     * without being cached.
     */
    private interface ObjectProvider {
        Object create();
    }

    // 值由 policy 持久化，命中后不再调用系统接口
    private static String getOrComputeString(String key, StringProvider provider) {
        // A hit returns policy.get with an empty default, so the caller sees whatever the policy
        // stored for this key.
        if (policy.contains(key)) {
            return policy.get(key, "");
        }
        String value = provider.get();
        // Unlike getOrCreateCached, the value is handed to put even when it is null or empty. How
        // put handles that is up to the policy.
        policy.put(key, value);
        return value;
    }

    /**
     * Callback for getOrComputeString, invoked only when the policy reports that the key is
     * absent.
     */
    private interface StringProvider {
        String get();
    }
}
