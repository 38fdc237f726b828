/*
 * Watches system broadcasts for wired headset plugging and for Bluetooth adapter and
 * headset-profile state changes, and forwards availability changes to a DeviceEventListener. init
 * builds the intent filter, adding the Bluetooth actions only when a default adapter exists,
 * records the current headset connection and registers the receiver; release unregisters it.
 * onReceive does not act directly but posts each matching intent to the supplied handler after a
 * fixed delay. The process methods then update the shared connected flag and call onBluetoothEvent
 * only when that flag actually flips. init must run before any broadcast arrives, since onReceive
 * uses the handler it stores.
 */
package com.dratalix.audio.audioenginesdk.devicemgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.SafeHandler;
import xmg.mobilebase.privacy.SensitiveApiGuard;

public class AudioDeviceEventReceiver extends BroadcastReceiver {
    private static final String TAG = "audio_engine_DeviceMgr";
    /**
     * Delay in milliseconds before a received broadcast is handled on the handler.
     */
    private static final int EVENT_DELAY_PROCESS_MS = 1200;

    /**
     * Set by init and used by onReceive to run each event later; it stays null until init is
     * called.
     */
    private SafeHandler pddHandler_;

    //蓝牙耳机连接状态
    private boolean blueToothHeadsetConnected_ ;
    /**
     * May be null; each notification checks it first.
     */
    private DeviceEventListener listener_;

    public interface DeviceEventListener {
        //额外输出设备事件通知  值接口
        void onWiredHeadsetEvent(boolean isAvailable);
        void onBluetoothEvent(boolean isAvailable);
    }

    /**
     * Starts with Bluetooth reported as disconnected until init samples the real state.
     */
    public AudioDeviceEventReceiver(DeviceEventListener listener) {
        listener_ = listener;
        blueToothHeadsetConnected_ = false;
    }

    /**
     * Seeds the connected flag before registering, so the first later event is compared against
     * the real state rather than against false. Always returns 0.
     */
    public int init(Context context, SafeHandler handler) {
        pddHandler_ = handler;
        // 监听Intent的过滤器
        IntentFilter intentFilter = new IntentFilter();
        if (isSupportBluetooth()) {
            Logger2.warn(TAG, "init isSupportBluetooth ! ");
            // 注册蓝牙
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            blueToothHeadsetConnected_ = isBluetoothHeadsetAvailable();
        }
        // 注册普通耳机
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);

        // 注册event监听器
        context.registerReceiver(this, intentFilter);

        return 0;
    }

    /**
     * Clears the flag so a later init starts from a fresh sample.
     */
    public void release(Context context) {
        context.unregisterReceiver(this);
        // 清除内部状态
        blueToothHeadsetConnected_ = false;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        final String action = intent.getAction();
        Logger2.warn(TAG, "onReceive intent action = " + action);
        if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
            // 插入普通耳机广播
            pddHandler_.postTaskDelayed(action, new Runnable() {
                @Override
                public void run() {
                    processWiredHeadsetPlug(intent);
                }
            }, EVENT_DELAY_PROCESS_MS);

        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            //蓝牙开关状态广播
            pddHandler_.postTaskDelayed(action, new Runnable() {
                @Override
                public void run() {
                    processBlueToothStateEvent(intent);
                }
            }, EVENT_DELAY_PROCESS_MS);
        } else if (action.equals((BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))) {
            //耳机连接状态广播
            pddHandler_.postTaskDelayed(action, new Runnable() {
                @Override
                public void run() {
                    processBlueToothHeadsetConnectionStateEvent(intent);
                }
            }, EVENT_DELAY_PROCESS_MS);
        } else if (action.equals((BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))) {
            //设备连接状态广播
            pddHandler_.postTaskDelayed(action, new Runnable() {
                @Override
                public void run() {
                    processBlueToothAdapterConnectionStateEvent(intent);
                }
            }, EVENT_DELAY_PROCESS_MS);
        }
    }

    private void processWiredHeadsetPlug(Intent intent) {
        // A state extra of 1 means plugged in; a missing extra defaults to 0 and reports the
        // headset as unavailable.
        int state = intent.getIntExtra("state", 0);
        if (listener_ != null) {
            listener_.onWiredHeadsetEvent(state == 1);
        }
    }

    /**
     * On an adapter-level connect, the headset profile is queried again and the flag is set only
     * if that profile reports connected. A disconnect clears the flag, and other states such as
     * connecting leave it unchanged.
     */
    private void processBlueToothAdapterConnectionStateEvent(Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
        boolean isChange = false;
        // Without a default adapter the event is dropped with no state change.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Logger2.error(TAG, "system error");
            return;
        }

        if (state == BluetoothAdapter.STATE_CONNECTED) {
            boolean isAvaliable = isBluetoothHeadsetAvailable();
            if(!isAvaliable) {
                Logger2.warn(TAG, "bluetooth connected notify,but not headset or device has disconnected");
            } else {
                Logger2.warn(TAG, "processBlueToothAdapterConnectionStateEvent buletooth device is STATE_CONNECTED blueToothHeadsetConnected_ = " + blueToothHeadsetConnected_);
                if(!blueToothHeadsetConnected_) {
                    blueToothHeadsetConnected_ = true;
                    isChange = true;
                }
            }
        } else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
            Logger2.warn(TAG, "buletooth is STATE_DISCONNECTED");
            if(blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_ = false;
                isChange = true;
            }
        }

        if (isChange && listener_ != null) {
            // Passes the updated flag, which is true after a connect and false after a disconnect.
            listener_.onBluetoothEvent(blueToothHeadsetConnected_);
        }
    }

    /**
     * Treats both turning off and off as losing the headset; turning on and on are ignored here,
     * leaving reconnection to the two connection-state handlers.
     */
    private void processBlueToothStateEvent(Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        boolean isChange = false;
        Logger2.warn(TAG, "processBlueToothStateEvent ! state = " + state);
        if (state == BluetoothAdapter.STATE_OFF) {
            Logger2.warn(TAG, "buletooth is STATE_OFF");
            if(blueToothHeadsetConnected_) {
                isChange = true;
                blueToothHeadsetConnected_ = false;
            }
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            Logger2.warn(TAG, "buletooth is STATE_TURNING_OFF");
            if(blueToothHeadsetConnected_) {
                isChange	= true;
                blueToothHeadsetConnected_ = false;
            }
        }

        if (isChange && listener_ != null) {
            // Only a transition to disconnected reaches this point, so false is sent directly.
            listener_.onBluetoothEvent(false);
        }
    }
    /**
     * Follows the same transition rules as the adapter handler, driven by the headset profile's
     * own state extra; for example, STATE_CONNECTED while the flag is already true changes nothing
     * and sends no event.
     */
    private void processBlueToothHeadsetConnectionStateEvent(Intent intent) {
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        Logger2.warn(TAG, "processBlueToothHeadsetConnectionStateEvent ! state = " + state);
        boolean isChange = false;
        if (state == BluetoothProfile.STATE_CONNECTED) {
            boolean isAvaliable = isBluetoothHeadsetAvailable();
            if(!isAvaliable) {
                Logger2.warn(TAG, "bluetooth connected notify,but not headset or device has disconnected");
            } else {
                Logger2.warn(TAG, "processBlueToothHeadsetConnectionStateEvent buletooth device is STATE_CONNECTED blueToothHeadsetConnected_ = " + blueToothHeadsetConnected_);
                if(!blueToothHeadsetConnected_) {
                    blueToothHeadsetConnected_ = true;
                    isChange = true;
                }
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            Logger2.warn(TAG, "buletooth is STATE_DISCONNECTED");
            if(blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_ = false;
                isChange = true;
            }
        }

        if (isChange && listener_ != null) {
            listener_.onBluetoothEvent(blueToothHeadsetConnected_);
        }
    }

    /**
     * Available only when a default adapter exists, it is enabled and its HEADSET profile reports
     * STATE_CONNECTED; the enabled and profile checks go through SensitiveApiGuard rather than the
     * adapter directly.
     */
    private boolean isBluetoothHeadsetAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Logger2.error(TAG, "device do not support bluetooth");
            return false;
        }
        //蓝牙设备不可用
        if (!SensitiveApiGuard.isBluetoothEnabled(adapter)) {
            return false;
        }

        if (BluetoothProfile.STATE_CONNECTED == SensitiveApiGuard.getProfileConnectionState(adapter, BluetoothProfile.HEADSET)) {
            return true;
        }
        return false;
    }

    /**
     * True whenever the device has a default Bluetooth adapter, whether or not it is enabled.
     */
    private boolean isSupportBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Logger2.error(TAG, "device do not support bluetooth");
            return false;
        }
        return true;
    }

}
