/*
 * Keeps one up-to-date flag per config type and mirrors its changes to the app's other processes
 * by broadcast. setUpToDate changes the local flag and sends the new state only on a real change.
 * The receiver installed by registerBroadcast applies incoming states to the matching type and
 * ignores broadcasts from its own process. forType gives out one shared instance per type string.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.mango.gray.BroadcastUtils;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateToDate {
  /**
   * Keyed by type string. Entries are never removed here, so each type keeps one flag for the life
   * of the process.
   */
  private static final Map<String, UpdateToDate> instances = new ConcurrentHashMap<>();
  private final AtomicBoolean upToDate = new AtomicBoolean(false);
  private String configType;

  public UpdateToDate(String type) {
    configType = type;
  }

  public static UpdateToDate forType(String type) {
    UpdateToDate fe = instances.get(type);
    if (fe != null) {
      return fe;
    }

    // Locking on the interned string serializes creation for one type without blocking others. The
    // second lookup picks up an instance made while this thread waited.
    synchronized (type.intern()) {
      fe = instances.get(type);
      if (fe == null) {
        fe = new UpdateToDate(type);
        instances.put(type, fe);
      }
    }

    return fe;
  }


  public static void registerBroadcast() {
    // Registration runs as a worker task, so the receiver may not be live yet when this method
    // returns.
    ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "RemoteConfig#BroadcastInUpdateToDate", new Runnable() {
      @Override
      public void run() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PddActivityThread.currentPackageName() + ".remote_config_updated");
        BroadcastReceiver receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(final Context context, final Intent intent) {
            ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "RemoteConfig#receiveUpdatedBroadcase", new Runnable() {
              @Override
              public void run() {
                String processName = intent.getStringExtra("send_broadcast_process_name");
                // Broadcasts sent by this process are skipped, because setUpToDate already changed
                // this process's own flag.
                if (TextUtils.equals(processName, PddActivityThread.currentProcessName())) {
                  Logger2.warn("RemoteConfig.UpdateToDate", "registerBroadcast processName equal");
                  return;
                }
                boolean update = intent.getBooleanExtra("updateStatus", false);
                String configType = intent.getStringExtra("config_type");
                Logger2.info("RemoteConfig.UpdateToDate", "process is " + processName + ", type is " + configType + ", update: " + update);
                // compareAndSet(!update, update) always leaves the flag equal to update. It
                // bypasses setUpToDate, so receiving a state never sends a new broadcast.
                forType(configType).getUpToDateFlag().compareAndSet(!update, update);
              }
            });
          }
        };
        BroadcastUtils.registerReceiver(receiver, intentFilter);
      }
    });
  }

  private void broadcastUpdate() {
    String action = PddActivityThread.currentPackageName() + ".remote_config_updated";
    Intent intent = new Intent();

    intent.putExtra("send_broadcast_process_name", PddActivityThread.currentProcessName());
    intent.putExtra("updateStatus", upToDate.get());
    intent.putExtra("config_type", configType);
    // setPackage limits delivery to this app's own package.
    BroadcastUtils.sendBroadcast(intent.setAction(action).setPackage(PddActivityThread.currentPackageName()));
  }

  public boolean isUpToDate() {
    synchronized (upToDate) {
      return upToDate.get();
    }
  }

  public void setUpToDate(boolean yes) {
    synchronized (upToDate) {
      // Only a real change, for example false to true, is broadcast; setting the same value again
      // stays silent.
      if (upToDate.compareAndSet(!yes, yes)) {
        broadcastUpdate();
      }
    }
  }

  private AtomicBoolean getUpToDateFlag() {
    return upToDate;
  }
}
