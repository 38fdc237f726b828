/*
 * Switches the app to the server type passed in the server_type extra. A background task empties
 * the app's external and internal data directories, commits the new type to ServerConfig, and on
 * success kills every process of this package, its own last. Without the extra, the activity just
 * finishes. The back key is swallowed so the screen cannot be left while the switch runs.
 */
package com.valdanor.pinduoduo.bridge.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;

/**
 * <pre>
 *     desc   : 服务器切换
 * </pre>
 */
public class SwitchServerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_switch_server);

        if (getIntent().hasExtra("server_type")) {
            // The default 0 is never used, because hasExtra was checked first.
            switchServer(getIntent().getIntExtra("server_type", 0));
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void switchServer(final int serverType) {
        // The application context is passed so the static task holds no reference to this
        // activity.
        new ServerSwitchTask(getApplicationContext()).execute(serverType);
    }

    private static class ServerSwitchTask extends AsyncTask<Integer, Object, Boolean> {
        private Context context;

        public ServerSwitchTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            int serverType = params[0];
            File parentFolder;
            // getExternalCacheDir returns null when external storage is unavailable;
            // clearDirectory then returns 0 at once and the loop ends.
            File cacheFolder = context.getExternalCacheDir();
            if (null != cacheFolder) {
                parentFolder = cacheFolder.getParentFile();
            } else {
                parentFolder = null;
            }
            while (clearDirectory(parentFolder) > 0);

            // Each parent directory is cleared in repeated passes until a pass deletes no files,
            // so every subfolder under it is included.
            parentFolder = context.getFilesDir().getParentFile();
            while (clearDirectory(parentFolder) > 0);
            // The type is committed only after both clearings, so they cannot wipe the value just
            // saved.
            boolean result = ServerConfig.getInstance(context).edit().setServerType(serverType).commit();
            if (result) {
                // Processes are killed only after a successful commit; on failure, false is passed
                // on to onPostExecute.
                killOtherProcesses();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            showResult(aBoolean);
        }

        protected void showResult(Boolean aBoolean) {
            Toast.makeText(context, aBoolean ? "重启失败！" : "切换失败！", Toast.LENGTH_LONG).show();
        }

        /**
         * Deletes only files: directories are walked but never removed, so a tree of empty folders
         * remains. Returns the number of files removed; a null from listFiles adds nothing.
         */
        private static int deleteRecursively(File file) {
            int deletedCount = 0;
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (null != files) {
                    for (File subFile : files) {
                        deletedCount += deleteRecursively(subFile);
                    }
                }
            } else {
                if (file.delete()) {
                    deletedCount++;
                }
            }
            return deletedCount;
        }

        /**
         * Clears the children of file but not file itself. Null or a non-directory gives 0, which
         * stops the caller's loop.
         */
        private static int clearDirectory(File file) {
            int deleteCount = 0;
            if (file == null || !file.isDirectory()) {
                return deleteCount;
            }
            File[] files = file.listFiles();
            if (null != files) {
                for (File subFile : files) {
                    deleteCount += deleteRecursively(subFile);
                }
            }
            return deleteCount;
        }

        private static String readCmdline(int pid) {
            BufferedReader bufferedReader = null;
            String cmdline = null;
            try {
                // cmdline holds the arguments separated by NUL bytes with no newline, so readLine
                // returns them all. The process name comes first and starts with the package name
                // for each of this app's processes, including those with a ':' suffix.
                bufferedReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
                String line = bufferedReader.readLine();
                cmdline = line;
                if (!TextUtils.isEmpty(line)) {
                    cmdline = line.trim();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns null when reading fails, and the untrimmed line when it is empty.
            return cmdline;
        }

        private void killOtherProcesses() {
            // The filter is used only for its side effects; it always returns false, so listFiles
            // yields an empty array.
            new File("/proc").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    try {
                        // Non-numeric entries under /proc throw NumberFormatException, and a null
                        // cmdline throws on startsWith. Both are swallowed, so the scan moves on.
                        int pid = Integer.parseInt(file.getName());
                        if (Process.myPid() != pid) {
                            String cmdLine = readCmdline(pid);
                            if (cmdLine.startsWith(context.getPackageName())) {
                                Process.killProcess(pid);
                            }
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    return false;
                }
            });
            // This process is killed only after the scan has gone through every other matching
            // one.
            Process.killProcess(Process.myPid());
        }
    }
}
