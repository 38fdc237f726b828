/*
 * Checks whether a process with a given name is running, using three sources. isRunningProcess
 * sends names under this app's package prefix to the running app process list. Any other name goes
 * to the running services list, with a fallback that scans ps output through a shell. The ps scan
 * starts a child process whose error stream flushErrorStream drains on a Tool pool thread, and the
 * scan closes its streams and destroys the process on every path. Exceptions from the system list
 * lookups are swallowed and read as not running.
 */
package com.melvetor.android.common.netinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.process.ProcessExecutor;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class ProcessUtils2 {

    private static Boolean cachedFlag;
    private static String cachedProcessName;
    public static String abiArm32 = "ARM32";
    public static String abiArm64 = "ARM64";
    public static String abiAll = "ALL";

    public static boolean isRunningProcess(Context context, String processName) {
        // Own-package names are answered only by the process list, even when that lookup fails. A
        // null or empty name skips this branch and ends false in both later checks.
        if (!TextUtils.isEmpty(processName) && processName.startsWith(context.getPackageName())) {
            return isProcessInList(context, processName);
        }

        boolean result = isServiceRunning(context, processName);
        if (!result) {
            result = isProcessRunningByPs(context, processName);
        }
        return result;

    }

    public static boolean isProcessInList(Context context, String processName) {
        if (context == null || TextUtils.isEmpty(processName)) {
            return false;
        } else {
            boolean isPackageName = processName.startsWith(context.getPackageName());
            // From Android O, names outside this app's package return false without asking
            // ActivityManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isPackageName) {
                return false;
            } else {
                ActivityManager activityManager = (ActivityManager) SensitiveApiGuard.getSystemService(context, "activity");
                if (activityManager == null) {
                    return false;
                } else {
                    List<ActivityManager.RunningAppProcessInfo> runningAppInfo = null;

                    try {
                        // A throwing lookup leaves the list null, which leads to false below.
                        runningAppInfo = SensitiveApiGuard.getRunningAppProcesses(activityManager);
                    } catch (Throwable ignore) {

                    }

                    if (runningAppInfo != null && !runningAppInfo.isEmpty()) {
                        Iterator it = runningAppInfo.iterator();

                        ActivityManager.RunningAppProcessInfo runningAppProcessInfo;
                        // Walks the list until a process name equals processName exactly; reaching
                        // the end of the list returns false.
                        do {
                            if (!it.hasNext()) {
                                return false;
                            }

                            runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) it.next();
                        } while (!TextUtils.equals(runningAppProcessInfo.processName, processName));

                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    public static boolean isServiceRunning(Context context, String processName) {
        if (context != null && !TextUtils.isEmpty(processName)) {
            ActivityManager activityManager = (ActivityManager) SensitiveApiGuard.getSystemService(context, "activity");
            if (activityManager == null) {
                return false;
            } else {
                List<ActivityManager.RunningServiceInfo> runningServices = null;

                try {
                    // Integer.MAX_VALUE requests every running service rather than a capped
                    // number.
                    runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
                } catch (Throwable ignore) {

                }

                if (runningServices != null && !runningServices.isEmpty()) {
                    Iterator it = runningServices.iterator();

                    ActivityManager.RunningServiceInfo runningService;
                    // Matches the service's hosting process name exactly, not its class name.
                    do {
                        if (!it.hasNext()) {
                            return false;
                        }

                        runningService = (ActivityManager.RunningServiceInfo) it.next();
                    } while (!TextUtils.equals(runningService.process, processName));

                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }


    public static boolean isProcessRunningByPs(Context context, String processName) {
        if (TextUtils.isEmpty(processName)) {
            return false;
        } else {
            boolean isPackageName = processName.startsWith(context.getPackageName());
            // Same Android O restriction as in isProcessInList: only own-package names are checked
            // with ps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isPackageName) {
                return false;
            } else {
                boolean result = false;
                BufferedReader reader = null;
                // Single-quote the name so the shell cannot interpret it
                String quotedName = "'" + processName.replace("'", "'\\''") + "'";
                // For example, a'b becomes 'a'\''b', which the shell reads back as the literal
                // a'b.
                String[] cmd = new String[]{"/system/bin/sh", "-c", "ps | grep " + quotedName};
                Process proc = null;
                InputStream is = null;

                try {
                    proc = ProcessExecutor.exec(cmd, "com.melvetor.android.common.util.ProcessUtils");
                    // The drain starts before stdout is read, so the two pipes are consumed at the
                    // same time.
                    flushErrorStream(proc);

                    is = proc.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The process name is the last column of the ps output
                        int idx = line.lastIndexOf(" ");
                        if (idx != -1) {
                            // The substring keeps the leading space, which trim removes. grep
                            // matches substrings, so this exact comparison filters its lines:
                            // searching com.app:push also returns com.app:push2, which fails here.
                            String name = line.substring(idx);
                            if (name != null) {
                                name = name.trim();
                            }

                            if (TextUtils.equals(processName, name)) {
                                result = true;
                                // Returning inside the try still runs the finally block, so the
                                // reader, stream and process are released.
                                return result;
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger2.info("ProcessUtils", e);
                    // Only IOException is caught here; other exceptions reach the caller after the
                    // finally cleanup has run.
                    return false;
                } finally {
                    CloseUtils.closeQuietly(reader);
                    CloseUtils.closeQuietly(is);
                    if (proc != null) {
                        proc.destroy();
                    }

                }
                return result;
            }
        }
    }

    // Drains the error stream in the background so the process cannot block on a full buffer.
    public static void flushErrorStream(Process p) {
        try {
            InputStream error = p.getErrorStream();
            // The reader is built on the caller's thread; a null error stream leaves it null, and
            // the posted task then returns at once.
            final BufferedReader reader = error != null ? new BufferedReader(new InputStreamReader(new BufferedInputStream(error), "UTF-8")) : null;

            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Tool, "ProcessUtils#FlushErrorStream", new Runnable() {
                @Override
                public void run() {
                    if (reader == null) {
                        return;
                    }

                    try {
                        // Reads and discards lines until end of stream, then closes the reader; a
                        // read error ends the drain silently.
                        do {
                            if (reader.readLine() == null) {
                                return;
                            }
                        } while (true);
                    } catch (Exception ignore) {

                    } finally {
                        try {
                            reader.close();
                        } catch (IOException ignore) {

                        }

                    }

                }
            });
        } catch (Throwable ignore) {

        }
    }
}
