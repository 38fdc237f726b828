/*
 * Posts upgrade notifications (download progress, download complete, and free text) through a
 * lazily built singleton. init looks up the system NotificationManager once and, on Android O and
 * later, registers a silent channel; the ready flag records that setup finished. Every show method
 * checks ready first and, when it is false, reruns init and drops the current request, so nothing
 * is posted until a later call finds the manager ready. Notifications are keyed by the caller's
 * id, so posting again with the same id replaces the earlier one.
 */
package com.valdanor.app_upgrade;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.notification.NotificationChannelHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class IrisNotificationManager {

  /**
   * Volatile so the double-checked locking in getInstance never hands out a partly built instance.
   */
  private static volatile IrisNotificationManager instance = null;
  /**
   * Stays null when the service lookup fails, and in that case ready is never set.
   */
  private static NotificationManager notificationManager = null;
  /**
   * Set only once setup has finished; the show methods read it before touching
   * notificationManager.
   */
  private final AtomicBoolean ready = new AtomicBoolean(false);

  private IrisNotificationManager() {
    init();
  }

  public static IrisNotificationManager getInstance() {
    if (instance == null) {
      synchronized (IrisNotificationManager.class) {
        if (instance == null) {
          instance = new IrisNotificationManager();
        }
      }
    }
    return instance;
  }

  /**
   * Synchronized so concurrent retries from the show methods cannot run setup twice at once; a
   * second call after success only logs.
   */
  private synchronized void init() {
    if (ready.get()) {
      Logger2.info("Upgrade.IrisNotification", "Notification is ready, do not need init again.");
      return;
    }
    notificationManager = (NotificationManager) SensitiveApiGuard.getSystemService(BaseKit.getContext(), Context.NOTIFICATION_SERVICE);
    if (notificationManager == null) {
      return;
    }

    // Channels exist only from API 26, so older systems are ready as soon as the manager is found.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      ready.set(true);
      return;
    }
    if (NotificationChannelHelper.isChannelSupported(notificationManager)) {
      return;
    }
    // The channel id must match the id passed to every NotificationCompat.Builder below, or posts
    // on API 26+ go to a channel that does not exist.
    NotificationChannel notificationChannel = new NotificationChannel(
        "IrisNotification",
        "其他",
        NotificationManager.IMPORTANCE_DEFAULT);

    // Vibration and sound are turned off so frequent progress updates stay quiet.
    notificationChannel.enableVibration(false);
    notificationChannel.setSound(null, null);

    NotificationChannelHelper.createChannel(notificationManager, notificationChannel, "com.valdanor.app_upgrade.IrisNotification");
    ready.set(true);
  }

  public void showProgressNotification(String title, int notifyId, long progress, long maxProgress) {
    if (!ready.get()) {
      Logger2.info("Upgrade.IrisNotification", "notification not ready, try to init again.");
      init();
      return;
    }
    // Rounds the percentage up to one decimal: progress 1 of 3 gives 0.33333334f × 1000 =
    // 333.33334, ceil 334, then 33.4.
    double progressPercent = Math.ceil((float) progress / maxProgress * 100 * 10) / 10;
    NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseKit.getContext(), "IrisNotification")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(title)
        .setContentText(progressPercent + "%")
        .setNumber(notifyId)
        .setProgress((int) maxProgress, (int) progress, false);
    notificationManager.notify(notifyId,builder.build());
  }


  public void showDownloadCompleteNotification(String title, int notifyId) {
    if (!ready.get()) {
      Logger2.info("Upgrade.IrisNotification", "notification not ready, try to init again.");
      init();
      return;
    }
    // Tapping sends a broadcast with action "iris_notification", using the notification id as the
    // request code so each notification gets its own PendingIntent.
    Intent intent = new Intent("iris_notification");
    PendingIntent contentIntent;

    // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added there;
    // FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      contentIntent = PendingIntent.getBroadcast(BaseKit.getContext(), notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      contentIntent = PendingIntent.getBroadcast(BaseKit.getContext(), notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseKit.getContext(), "IrisNotification")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(title)
        .setContentText("下载完成")
        .setOngoing(false)
        .setContentIntent(contentIntent)
        .setAutoCancel(true);
    notificationManager.notify(notifyId, builder.build());
  }


  /**
   * Same tap broadcast as the download-complete notification, but with caller text; the
   * notification auto-cancels when tapped.
   */
  public void showNotificationText(String title, int notificationId, String content) {
    if (!ready.get()) {
      Logger2.info("Upgrade.IrisNotification", "notification not ready, try to init again.");
      init();
      return;
    }
    Intent intent = new Intent("iris_notification");
    PendingIntent contentIntent;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      contentIntent = PendingIntent.getBroadcast(BaseKit.getContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      contentIntent = PendingIntent.getBroadcast(BaseKit.getContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseKit.getContext(), "IrisNotification")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(title)
        .setContentText(content)
        .setAutoCancel(true)
        .setContentIntent(contentIntent);
    notificationManager.notify(notificationId, builder.build());
  }

}
