/*
 * Guards device opening while the app is in the background. The check is active only when both the
 * constructor argument and a feature switch allow it. A disallowed open is logged and, behind a
 * second switch, tracked as a throwable together with the business id and device name.
 */
package com.valdanor.pdd_av_foundation.devicemonitor;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;

import java.lang.ref.WeakReference;

public class DeviceMonitor {

    private String businessId;
    private final boolean enabled;
    private final String deviceName;
    private final boolean reportThrowEnabled = FeatureSwitchShell.getInstance().getBoolean("ab_enable_report_throw_6270", true);

    /**
     * Held in a field so it stays reachable for as long as this monitor does.
     */
    private AppLifecycle.Listener listener = new AppLifecycle.Listener() {
    };

    /**
     * Held weakly so the monitor does not keep its owner alive.
     */
    private final WeakReference<MonitorOwner> owner;

    /**
     * @param enableDeviceMonitor 是否启用后台打开设备检测
     */
    public DeviceMonitor(boolean enableDeviceMonitor, String deviceName, MonitorOwner owner) {
        // `deviceMonitorEnabled` has no initializer, so this assignment is not overwritten by
        // field initialization.
        deviceMonitorEnabled = FeatureSwitchShell.getInstance().getBoolean("ab_enable_device_monitor_550", false);
        this.enabled = enableDeviceMonitor && deviceMonitorEnabled;
        this.deviceName = deviceName;
        this.owner = new WeakReference<>(owner);

        Logger2.info("DeviceMonitor", "enableDeviceMonitor = " + enabled);
        if (this.enabled) {
            AppLifecycle.addListener(listener);
        }
    }

    private boolean deviceMonitorEnabled;

    /**
     * Returns false only when monitoring is enabled and the app is in the background. Nothing is
     * thrown; the caller decides what to do with a false result.
     */
    public boolean isDeviceAllowed() {
        boolean isAllowed = true;
        if (enabled && AppLifecycle.isAppBackground()) {
            isAllowed = false;
        }
        if (!isAllowed && reportThrowEnabled) {
            reportException(new RuntimeException("openDeviceInBackground businessId:" + businessId + ";deviceName:" + deviceName));
        }
        return isAllowed;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    /**
     * Logs the message and passes the exception to the tracker without throwing it.
     */
    private void reportException(RuntimeException e) throws RuntimeException {
        Logger2.error("DeviceMonitor", e.getMessage());
        TrackerToolShell.getInstance().trackThrowable(e);
    }

}
