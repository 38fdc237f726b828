/*
 * Detects one crash pattern and clears WebView data on disk. The crash must be of type 0, on the
 * Chrome_InProcGp thread, on API 27, with a stack that matches a fixed pattern. When it matches, a
 * persistent key-value flag is set and WebView's GPUCache directory is deleted, or the whole
 * app_webview directory if GPUCache is absent. The flag is cleared once deletion succeeds or
 * nothing exists to delete, so a failed deletion leaves it set for a later call to
 * fixWebView64Crash.
 */
package com.valdanor.report.crash;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.melnodex.api.KvHelper;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

import java.io.File;
import java.util.regex.Pattern;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class WebViewCrashHelper {
  private static final Pattern CRASH_PATTERN = Pattern.compile("(haderObjects::loadProgramBinary)");

  /**
   * Each check returns early, so no work happens unless all four conditions hold.
   */
  public static void handleCrash(Context context, ExceptionBean exceptionInfo) {
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
      return;
    }

    if (exceptionInfo.getCrashType() != 0) {
      return;
    }

    if (!TextUtils.equals(exceptionInfo.getCrashThreadName(), "Chrome_InProcGp")) {
      return;
    }

    String crashStack = exceptionInfo.getCrashStacks();
    if (TextUtils.isEmpty(crashStack)) {
      return;
    }

    // find matches the pattern anywhere in the stack text, not against the whole string.
    if (CRASH_PATTERN.matcher(crashStack).find()) {
      Logger2.info("WebViewCrashHelper", "webView 64 crash happened !");
      // The flag is stored before the fix runs, because fixWebView64Crash proceeds only when it
      // reads back 10600.
      KvHelper.getRuntimeHistoryKv().putInt("KV_CRASH_WITH_WEB_64", 10600);
      fixWebView64Crash(context);
    }
  }

  public static void fixWebView64Crash(Context context) {
    // Public so it can also be called apart from a crash. It is gated by a null context, by the
    // flow-control check for its key (called with true), by the API level, and by the stored flag.
    if (context == null || !AbTestManager.getInstance().isFlowControl("ab_web_crash_fix_10600", true)) {
      return;
    }

    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
      return;
    }

    if (10600 != KvHelper.getRuntimeHistoryKv().getInt("KV_CRASH_WITH_WEB_64", 0)) {
      return;
    }

    Logger2.info("WebViewCrashHelper", "try to fixWebView64Crash");

    // getDataDir exists only from API 26; the API 27 check above keeps this call valid.
    File file = new File(context.getDataDir() + File.separator + "app_webview" + File.separator  + "GPUCache");

    if (!file.exists()) {
      Logger2.info("WebViewCrashHelper", "file GPUCache not exists");
      // Falls back to deleting the entire app_webview directory when GPUCache is missing.
      file = new File(context.getDataDir() + File.separator + "app_webview");
    }

    if (!file.exists()) {
      Logger2.info("WebViewCrashHelper", "file app_webview not exists");
      // Nothing to delete counts as done, so the flag is reset.
      KvHelper.getRuntimeHistoryKv().putInt("KV_CRASH_WITH_WEB_64", 0);
      return;
    }

    // On failure the flag stays at 10600, so a later call will try again.
    if (deleteDirFile(file)) {
      Logger2.info("WebViewCrashHelper", "webView64Crash fixed");
      KvHelper.getRuntimeHistoryKv().putInt("KV_CRASH_WITH_WEB_64", 0);
    }
  }

  /**
   * Deletes depth-first, children before the directory itself. Child results are ignored, so the
   * return value reflects only whether this entry was removed. A path that does not exist returns
   * true.
   */
  private static boolean deleteDirFile(File file) {
    Logger2.info("WebViewCrashHelper", "deleteDirFile [%s]", file.getAbsolutePath());

    // 如果是目录,递归删除里面的文件
    if (file.isDirectory()) {
      File[] fileList = file.listFiles();
      // listFiles returns null on an I/O error; in that case only the directory itself is
      // attempted.
      if (fileList == null) {
        return deleteFile(file);
      }
      for (File f : fileList) {
        deleteDirFile(f);
      }
      return deleteFile(file);
    } else if (file.exists()) {
      // 文件删除,	如果是文件，直接删除
      return deleteFile(file);
    } else {
      Logger2.info("WebViewCrashHelper", "deleteDirFile not exists");
      return true;
    }
  }

  private static boolean deleteFile(File file) {
    String path = file.getAbsolutePath();
    // Deletion goes through SensitiveApiGuard rather than File.delete, and its boolean result is
    // returned unchanged.
    boolean deleted = SensitiveApiGuard.deleteFile(file);
    Logger2.info("WebViewCrashHelper", "file [%s] delete [%s]", path, deleted);
    return deleted;
  }
}
