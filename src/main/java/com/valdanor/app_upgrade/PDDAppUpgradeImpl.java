/*
 * Runs the in-app upgrade flow. A check asks the server for an upgrade description, then either
 * downloads it silently or shows a dialog on the last registered Activity, parking the info in
 * pendingInfo when no Activity is available until tryShowPending supplies one. A downloaded
 * package is verified by MD5 and version code before an install intent is started, and
 * onInstallResult records the new version and cleans expired downloads. At each stage the optional
 * UpgradeFilter gets a step code (-1 failure, 1 checked, 2 before dialog, 3 click, 4 cancel, 5
 * download complete), and a true return stops several of these stages.
 */
package com.valdanor.app_upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.network.AppUpgradeHttpClient;
import com.valdanor.app_upgrade.network.AppUpgradeReporter;
import com.valdanor.app_upgrade.network.ReportEvent;
import com.valdanor.app_upgrade.ui.UpgradeViewHolder;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.download.DownloadController;
import com.valdanor.pinduoduo.download.DownloadControllerImpl;
import com.valdanor.pinduoduo.download.util.Md5Util;
import com.valdanor.pinduoduo.download.util.StatsReporter;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PDDAppUpgradeImpl implements PDDAppUpgrade {

  private final static String TAG = "Upgrade.PDDAppUpgradeImpl";
  /**
   * Double-checked singleton; only the Context given on the first getInstance call is kept, and
   * later ones are ignored.
   */
  private static volatile PDDAppUpgradeImpl instance = null;
  private final Context context;
  private final DownloadController downloader;
  /**
   * Upgrade that could not be shown for lack of an Activity; cleared only when doShowAppUpgrade
   * actually builds the dialog.
   */
  private AppUpgradeInfo pendingInfo;
  private UpgradeFilter callback;
  private BuildRange popupListener;
  private InstallLauncher installListener;

  UpgradeConfig upgradeConfig = new UpgradeConfig();

  private Map<String, Object> customParams;

  /**
   * Set only by tryShowPending when nothing is pending, and dropped by clear().
   */
  private WeakReference<Activity> activityRef;
  private Map<String, String> extraParams;
  /**
   * Lazily filled A/B result shared by all instances; null until isPermissionFixEnabled first
   * runs.
   */
  public static Boolean permissionFlowControl;
  /**
   * Read once at construction; when false, a successful install also clears the last request
   * internal number.
   */
  private boolean flowControlEnabled = AbTestManager.getInstance().isFlowControl("ab_upgrade_lastReqInternalNo_5580", false);


  private PDDAppUpgradeImpl(Context context) {
    this.context = context;
    this.downloader = new DownloadControllerImpl(context);
  }

  public static PDDAppUpgradeImpl getInstance(Context context) {
    if (instance == null) {
      synchronized (PDDAppUpgradeImpl.class) {
        if (instance == null) {
          instance = new PDDAppUpgradeImpl(context);
        }
      }
    }
    return instance;
  }

  /**
   * On success, reads the now-installed versionCode and, if it equals the build that installApp
   * recorded, reports the install and clears the marker. For example, installApp stores buildNo
   * 5800 and the updated package reports 5800, so event 10295 goes out with current_version 5800.
   * Cleanup below runs whether or not the install succeeded.
   */
  @Override
  public void onInstallResult(boolean success) {
    if (success) {
      // Any lookup or reporting error is caught and printed so the download cleanup after this
      // block still runs.
      try {
        PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        int versionCode = pinfo.versionCode;
        if(!flowControlEnabled){
          upgradeConfig.clearLastReqInternalNo();
        }
        // Stored as the floor below which later check responses are treated as "no upgrade".
        upgradeConfig.setAppVersion(versionCode);
        if (upgradeConfig.getInstallingAppVersion() == versionCode) {
          upgradeConfig.clearInstallingAppVersion();
          Map<String, String> tags = new HashMap<>();
          tags.put("current_version", versionCode + "");
          tags.put("tag", "appUpgradeReport");
          StatsReporter.report(10295, null, tags, null, null);
          AppUpgradeReporter.getInstance(context).reportInstalled(versionCode);
          Logger2.info(TAG, "upgrade install ok");
        }
        Logger2.info(TAG, "应用升级");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    downloader.cleanExpired(success, upgradeConfig.getDownloadId());
    DownloadPictureManager.downloadPicture(context);
  }

  Context getContext() {
    return context;
  }

  @Override
  public void setCallback(UpgradeFilter callback) {
    this.callback = callback;
  }

  /**
   * Refuses packages whose MD5 differs from the server value or whose version code is lower than
   * the running app's (self 5800, archive 5700 is rejected; equal passes); any exception,
   * including a null md5, ends in the error toast.
   */
  private void installApp(DownloadController.DownloadInfo info, final AppUpgradeInfo upgradeInfo) {
    try {
      File file = new File(info.filePath);
      if (!upgradeInfo.md5.equalsIgnoreCase(Md5Util.computeMd5(file))) {
        Logger2.info(TAG, "intall app md5 error");
        // deleteOnExit only schedules removal for VM exit; the rejected file stays on disk until
        // then.
        file.deleteOnExit();
        return;
      }

      // 获取本应用Version
      // pm install的最低版本
      PackageManager pmMgr = context.getPackageManager();
      PackageInfo packageInfo = pmMgr.getPackageArchiveInfo(info.filePath, PackageManager.GET_ACTIVITIES);
      PackageInfo selfPackageInfo = pmMgr.getPackageInfo(context.getPackageName(), 0);
      if (packageInfo == null || packageInfo.versionCode < selfPackageInfo.versionCode) {
        file.deleteOnExit();
        Logger2.info(TAG, "versionCode error");
        return;
      }
      Logger2.info(TAG, "upgrade begin installApp buildNo" + upgradeInfo.buildNo);
      AppUpgradeReporter.getInstance(context).report(ReportEvent.InstallBegin, upgradeInfo);
      // Recorded before the installer starts so onInstallResult can match the version that comes
      // back.
      upgradeConfig.setInstallingAppVersion(upgradeInfo.buildNo);
      File aphFile = new File(info.filePath);
      Logger2.info(TAG, "upgrade Info.fileName：" + info.filePath + "  , downloadInfo.totalBytes:" + info.size + "  , real file totalBytes:" + aphFile.length());

      Intent installIntent = new Intent();
      installIntent.setAction(Intent.ACTION_VIEW);
      installIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The listener is handed the intent, MIME type and file before the intent is started; with
      // no listener set, the intent is started as built above.
      if (installListener != null) {
        installListener.launchInstall(context, installIntent, "application/vnd.android.package-archive", aphFile, false);
      }

      // Below API 24 the package file is made readable by all users.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        aphFile.setReadable(true, false);
      }

      // The stored Context need not be an Activity, and starting an activity from a non-Activity
      // Context requires FLAG_ACTIVITY_NEW_TASK.
      installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(installIntent);
    } catch (Exception e) {
      Toast.makeText(this.context, R.string.upgrade_install_error, Toast.LENGTH_SHORT).show();
      Logger2.error(TAG, "install app error: " + e.getMessage());
    }
  }

  /**
   * Unfinished downloads are ignored, and filter step 5 can veto. Otherwise, on the main thread,
   * silent upgrades (already downloaded in the background) get the dialog or are parked, while
   * others go straight to install.
   */
  void handleAppDownloadComplete(final boolean finished, final AppUpgradeInfo upgradeInfo, final DownloadController.DownloadInfo downloadInfo) {
    Logger2.info(TAG, "upgrade handleAppDownloadComplete, success:" + finished);
    if (!finished) {
      return;
    }
    if (notifyFilter(5, upgradeInfo, null)) {
      return;
    }
    ThreadPoolManager.getInstance().createGroupMainHandler(ThreadBiz.Upgrade).postTask("PDDAppUpgradeImpl#handleAppDownloadComplete", new Runnable() {
      @Override
      public void run() {
        if (upgradeInfo.isSilenceEnabled()) {
          showOrPendUpgrade(upgradeInfo, downloadInfo);
        } else {
          installApp(downloadInfo, upgradeInfo);
        }
      }
    });
  }

  /**
   * Reports step 3 for a click or 4 for a cancel; the filter's return value is not used here.
   */
  private void onAlertClick(AppUpgradeInfo upgradeInfo, boolean cancel, Map<String, String> extraParams) {
    Logger2.info(TAG, "upgrade onAlertClick");
    AppUpgradeReporter.getInstance(context).report(cancel ? ReportEvent.AlertCancel : ReportEvent.AlertClick, upgradeInfo);
    notifyFilter(
        cancel ? 4 : 3,
        upgradeInfo, extraParams);
  }

  /**
   * Checks run in order: host alive, alert period, then filter step 2. Only a dialog that gets
   * past all of them clears pendingInfo.
   */
  private void doShowAppUpgrade(final Activity activity, final AppUpgradeInfo upgradeInfo, DownloadController.DownloadInfo downloadInfo, final Map<String, String> extraParams) {
    if (activity.isFinishing()) {
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
      return;
    }

    UpgradeConfig upgradeConfig = UpgradeConfig.getInstance();

    // A negative period never shows the prompt; zero skips the throttle entirely.
    if (upgradeInfo.alertPeriod < 0) {
      return;
    }

    // alertPeriod is multiplied by 60 and added to the last alert time: last 1000, period 30 gives
    // 2800, so serverTime 2500 returns early and 3000 shows.
    if (upgradeInfo.alertPeriod > 0 && upgradeConfig.getLastAlertTime() + upgradeInfo.alertPeriod * 60 > upgradeInfo.serverTime) {
      return;
    }

    // Stamped before the filter runs, so a prompt vetoed at step 2 still restarts the period.
    upgradeConfig.setLastAlertTime(upgradeInfo.serverTime);

    // A filter veto at step 2 suppresses only non-manual upgrades.
    if (notifyFilter(2, upgradeInfo, extraParams) && !upgradeInfo.isManualUpgrade()) {
      return;
    }

    final UpgradeViewHolder holder = new UpgradeViewHolder(activity, upgradeInfo);

    if (popupListener != null) {
      // A value of -1 from the popup listener keeps the holder's default resource.
      if (popupListener.getImageResId() != -1) {
        holder.setImageResId(popupListener.getImageResId());
      }

      if (popupListener.getButtonBackgroundResId() != -1) {
        holder.setButtonBackgroundResId(popupListener.getButtonBackgroundResId());
      }
    }

    final Dialog dialog = new Dialog(activity, R.style.upgrade_dialog);
    dialog.setContentView(holder.getRootView());
    dialog.show();
    ViewTreeObserver vto = holder.getRootView().getViewTreeObserver();
    // Size is set after the first layout so the measured height is known; the listener removes
    // itself so it runs once. On a 1080×2400 screen, height is capped at 1560 and width is 921
    // with the permission fix or 842 without.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        holder.getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        int height = holder.getRootView().getMeasuredHeight();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = (int) (displayMetrics.heightPixels * 0.65);
        if (height > screenHeight) {
          wlp.height = screenHeight;
        } else {
          wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (PDDAppUpgradeImpl.isPermissionFixEnabled()) {
          wlp.width = (int) (screenWidth * 0.853);
        } else {
          wlp.width = (int) (screenWidth * 0.78);
        }
        window.setAttributes(wlp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
      }
    });

    pendingInfo = null;
    Logger2.info(TAG, "upgrade doShowAppUpgrade");
    AppUpgradeReporter.getInstance(activity).report(ReportEvent.AlertShow, upgradeInfo);
    // Force upgrades get no close button and cannot be cancelled; other types route both the close
    // button and back/outside cancel into a step-4 report.
    if ("Force".equalsIgnoreCase(upgradeInfo.upgradeType)) {
      holder.hideCloseView();
      dialog.setCancelable(false);
    } else {
      holder.setCloseClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.cancel();
        }
      });
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          onAlertClick(upgradeInfo, true, extraParams);
        }
      });
    }
    // Without a caller-supplied status, looks up the stored download id to see whether a package
    // is already on disk.
    if (downloadInfo == null) {
      downloadInfo = downloader.getStatus(upgradeConfig.getDownloadId());
    }
    final DownloadController.DownloadInfo info = downloadInfo;
    // No finished package: the click reports step 3, dismisses unless Force, and starts a
    // download.
    if (info == null || !info.finished) {
      holder.setActionClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onAlertClick(upgradeInfo, false, extraParams);

          if (!"Force".equals(upgradeInfo.upgradeType)) {
            dialog.dismiss();
          }
          startPromptDownload(upgradeInfo);
        }
      });
    } else {
      // A finished package is re-checked by MD5 at click time; a blank or mismatched hash removes
      // the stored download and fetches it again.
      holder.resetButtonText();
      holder.setActionClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Logger2.info(TAG, "已经存在安装包");
          onAlertClick(upgradeInfo, false, extraParams);

          if (!"Force".equals(upgradeInfo.upgradeType)) {
            dialog.dismiss();
          }

          if (!TextUtils.isEmpty(upgradeInfo.md5) && upgradeInfo.md5.equalsIgnoreCase(Md5Util.computeMd5(new File(info.filePath)))) {
            installApp(info, upgradeInfo);
          } else {
            Logger2.info(TAG, "md5 error");
            downloader.removeDownloads(new String[]{upgradeConfig.getDownloadId()});
            startPromptDownload(upgradeInfo);
          }
        }
      });
    }
  }

  /**
   * The download runs as an Upgrade group task while the "download started" toast shows right away
   * on the calling thread.
   */
  private void startPromptDownload(final AppUpgradeInfo upgradeInfo) {
    ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Upgrade, "PDDAppUpgradeImpl#startPromptDownload", new Runnable() {
      @Override
      public void run() {
        startDownload(upgradeInfo, true);
      }
    });
    Toast.makeText(context, R.string.upgrade_download_start, Toast.LENGTH_SHORT).show();
  }

  /**
   * Returns true only when a callback is set and it asks to stop; with no callback, every stage
   * continues.
   */
  private boolean notifyFilter(int step, AppUpgradeInfo upgradeInfo, Map<String, String> extras) {
    return callback != null && callback.onUpgradeCheck(step, upgradeInfo, extras);
  }

  /**
   * Shows now if the registered Activity is still alive; otherwise parks the upgrade for
   * tryShowPending.
   */
  private void showOrPendUpgrade(AppUpgradeInfo upgradeInfo, DownloadController.DownloadInfo info) {
    Activity activity = null;
    if (activityRef != null) {
      activity = activityRef.get();
    }
    if (activity != null) {
      doShowAppUpgrade(activity, upgradeInfo, info, extraParams);
    } else {
      pendingInfo = upgradeInfo;
    }
  }

  /**
   * pendingInfo is kept, so a parked upgrade can still be shown by the next tryShowPending.
   */
  @Override
  public void clear() {
    activityRef = null;
    extraParams = null;
  }

  /**
   * Sends the last stored internal number with the request; the response arrives on the HTTP
   * callback thread.
   */
  @Override
  public void checkAppUpgrade(boolean isManuallyTrigger) {
    AppUpgradeHttpClient.getInstance().checkUpgrade(isManuallyTrigger, customParams, new QuickCall.QuickCallback<AppUpgradeInfo>() {
      @Override
      public void onFailure(IOException e) {
        notifyFilter(-1, null, null);
      }

      @Override
      public void onResponse(HttpQuickResponse<AppUpgradeInfo> httpQuickResponse) {
        // An unsuccessful response stops only if the filter asks to; otherwise it falls through to
        // the body check.
        if (!httpQuickResponse.isSuccessful()) {
          Logger2.info(TAG, "upgrade onResponse not successful:" + httpQuickResponse.toString());
          if (notifyFilter(-1, null, null)) {
            return;
          }
        }
        final AppUpgradeInfo upgradeInfo = httpQuickResponse.getBody();
        // Rejects a missing body, a buildNo of zero or less, or one below the recorded app version
        // (stored 5800: 5799 is rejected, 5800 passes).
        if (upgradeInfo == null || upgradeInfo.buildNo <= 0 || upgradeInfo.buildNo < upgradeConfig.getAppVersion()) {
          notifyFilter(1, null, null);
          return;
        }

        Logger2.info(TAG, upgradeInfo.toString());
        // Saved before filter step 1, so a vetoed upgrade still advances the request marker.
        upgradeConfig.setLastReqInternalNo(upgradeInfo.internalNo);
        saveUpgradeConfig(upgradeInfo);
        if (notifyFilter(1, upgradeInfo, null)) {
          return;
        }

        // Silent upgrades start downloading on this callback thread; prompted ones move to the
        // main thread to show or park the dialog.
        if (upgradeInfo.isSilenceEnabled()) {
          startDownload(upgradeInfo, true);
        } else {
          ThreadPoolManager.getInstance().createGroupMainHandler(ThreadBiz.Upgrade).postTask("PDDAppUpgradeImpl#doCheckAppUpgrade", new Runnable() {
            @Override
            public void run() {
              showOrPendUpgrade(upgradeInfo, null);
            }
          });
        }
      }
    }, upgradeConfig.getLastReqInternalNo());
  }

  /**
   * With nothing pending, registers this Activity and extras for later upgrades and returns false;
   * with a pending upgrade, shows it here without registering the Activity. If the alert period or
   * filter stops the dialog, pendingInfo stays set.
   */
  @Override
  public boolean tryShowPending(Activity activity, Map<String, String> extraParams) {
    if (pendingInfo == null) {
      activityRef = new WeakReference<>(activity);
      this.extraParams = extraParams;
      return false;
    } else {
      doShowAppUpgrade(activity, pendingInfo, null, extraParams);
      return true;
    }
  }

  /**
   * Always sends a manual check and shows a "checking" toast; results go to the holder's Activity
   * only while isHostGone() is false.
   */
  @Override
  public void checkAppUpgradeManual(final ActivityHolder holder, final Map<String, String> extraParams) {

    final Toast toast = Toast.makeText(context, R.string.upgrade_checking, Toast.LENGTH_SHORT);
    toast.show();
    AppUpgradeHttpClient.getInstance().checkUpgrade(true, customParams, new QuickCall.QuickCallback<AppUpgradeInfo>() {
      @Override
      public void onFailure(IOException e) {
        Logger2.error(TAG, "upgrade checkAppUpgradeManual onFailure:" + e.getMessage());
        if (notifyFilter(-1, null, extraParams)) {
          return;
        }
        toast.cancel();
        // Fetched before the host check and used only after it passes.
        Activity activity = holder.getActivity();
        if (holder.isHostGone()) {
          return;
        }
        Toast.makeText(activity, R.string.upgrade_check_failed, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onResponse(HttpQuickResponse<AppUpgradeInfo> httpQuickResponse) {
        toast.cancel();
        if (!httpQuickResponse.isSuccessful()) {
          Logger2.info(TAG, "upgrade onResponse not successful:" + httpQuickResponse.toString());
          notifyFilter(-1, null, extraParams);
          return;
        }

        final AppUpgradeInfo upgradeInfo = httpQuickResponse.getBody();
        final Activity activity = holder.getActivity();
        if (upgradeInfo == null || upgradeInfo.buildNo <= 0 || upgradeInfo.buildNo < upgradeConfig.getAppVersion()) {
          if (notifyFilter(1, null, extraParams)) {
            return;
          }
          Logger2.info(TAG, "upgrade already latest version");
          if (holder.isHostGone()) {
            return;
          }
          Toast.makeText(activity, R.string.upgrade_already_latest, Toast.LENGTH_SHORT).show();
          return;
        }

        upgradeConfig.setLastReqInternalNo(upgradeInfo.internalNo);

        // A period of 0 skips the alert-period wait in doShowAppUpgrade, and a non-Force type
        // keeps the dialog cancellable.
        upgradeInfo.alertPeriod = 0L;
        upgradeInfo.silence = "Never";
        upgradeInfo.upgradeType = "Manual";

        saveUpgradeConfig(upgradeInfo);

        Logger2.info(TAG, "upgrade new version found, info.buildNo:" + upgradeInfo.buildNo);
        if (notifyFilter(1, upgradeInfo, extraParams)) {
          return;
        }

        if (!holder.isHostGone()) {
          doShowAppUpgrade(activity, upgradeInfo, null, extraParams);
        }
      }
    }, upgradeConfig.getLastReqInternalNo());
  }

  @Override
  public void setPopupListener(BuildRange popupListener) {
    this.popupListener = popupListener;
  }

  @Override
  public void setInstallListener(InstallLauncher installListener) {
    this.installListener = installListener;
  }

  @Override
  public void setCustomParams(Map<String, Object> customParams) {
    this.customParams = customParams;
  }

  /**
   * Persists the server subtype and internal number of the latest accepted upgrade.
   */
  private void saveUpgradeConfig(AppUpgradeInfo upgradeInfo) {
    upgradeConfig.setUpgradeSubType(upgradeInfo.subType);
    upgradeConfig.setUpgradeInternalNo(upgradeInfo.internalNo);
  }

  /**
   * The facade receives this instance along with the upgrade info and the silence flag.
   */
  private void startDownload(AppUpgradeInfo appUpgradeInfo, boolean isSilence) {
    downloader.startDownload(new UpgradeInfoFacade(context, this, appUpgradeInfo), isSilence);
  }

  /**
   * Evaluated once, then cached in the static field; selects the wider dialog width in
   * doShowAppUpgrade.
   */
  public static boolean isPermissionFixEnabled() {
    if (permissionFlowControl == null) {
      permissionFlowControl = AbTestManager.getInstance().isFlowControl("ab_fix_upgrade_permission_5950", false);
    }
    return permissionFlowControl;
  }
}
