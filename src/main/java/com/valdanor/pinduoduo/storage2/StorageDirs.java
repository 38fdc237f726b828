/*
 * Static entry points for scoped app directories and file deletion, each delegating to a
 * StorageProvider. A new provider is created on every call: an instance of providerClass if it is
 * set and constructible, otherwise the default. The default puts a subfolder named after the scope
 * under the app's files, cache or data directory and creates it if it is missing. Deletion either
 * hands the root straight to SensitiveApiGuard or walks the tree depth-first.
 */
package com.valdanor.pinduoduo.storage2;

import android.content.Context;
import android.os.Build;

import java.io.File;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class StorageDirs {
    public static File getFilesDir(Context context, StorageScope scope) {
        return StorageProviderHolder.getProvider().getFilesDir(context, scope);
    }

    public static File getCacheDir(Context context, StorageScope scope) {
        return StorageProviderHolder.getProvider().getCacheDir(context, scope);
    }

    public static File getDataDir(Context context, StorageScope scope) {
        return StorageProviderHolder.getProvider().getDataDir(context, scope);
    }

    public static boolean clear(File rootDir, String caller) {
        return StorageProviderHolder.getProvider().clear(rootDir, caller);
    }

    public static void delete(File rootDir, String caller) {
        // The provider's boolean result is discarded here, unlike in clear.
        StorageProviderHolder.getProvider().delete(rootDir, caller);
    }

    static class StorageProviderHolder {
        static Class<StorageProvider> providerClass;

        /**
         * Nothing is cached, so each call reflects providerClass as it is now and pays for a
         * reflective construction.
         */
        public static StorageProvider getProvider() {
            if (providerClass != null) {
                try {
                    return providerClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new DefaultStorageDirProvider();
        }
    }

    static class DefaultStorageDirProvider
            implements StorageProvider {
        @Override
        public File getFilesDir(Context context, StorageScope scope) {
            // Example: scope GOODS yields the folder goods inside context.getFilesDir().
            File file = new File(context.getFilesDir(), scope.getValue());
            // The result of ensureDir is ignored, so the File is returned even if the folder could
            // not be created.
            ensureDir(file);
            return file;
        }

        @Override
        public File getCacheDir(Context context, StorageScope scope) {
            File file = new File(context.getCacheDir(), scope.getValue());
            ensureDir(file);
            return file;
        }

        @Override
        public File getDataDir(Context context, StorageScope scope) {
            File dir;
            // Context.getDataDir exists only from API 24; older versions build the path from
            // ApplicationInfo.dataDir.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dir = context.getDataDir();
            } else {
                String dataDirPath = context.getApplicationInfo().dataDir;
                dir = new File(dataDirPath);
            }
            File file = new File(dir, scope.getValue());
            ensureDir(file);
            return file;
        }

        private boolean ensureDir(File dir) {
            if (dir.exists()) {
                return true;
            }
            // mkdirs also creates any missing parent folders and returns false if creation fails.
            return dir.mkdirs();
        }

        @Override
        public boolean clear(File rootDir, String caller) {
            // Hands the root to SensitiveApiGuard as it is, without first deleting its children
            // the way delete does.
            return SensitiveApiGuard.deleteFile(rootDir);
        }

        @Override
        public boolean delete(File rootDir, String caller) {
            return deleteRecursively(rootDir);
        }

        /**
         * Deletes children before their folder; the children's results are ignored, and only the
         * folder's own result is returned.
         */
        private boolean deleteRecursively(File dir) {
            boolean ret = true;
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // listFiles returns null on an I/O error; the folder itself is still passed for
                // deletion.
                if (files != null) {
                    for (File file : files) {
                        deleteRecursively(file);
                    }
                }
                ret = SensitiveApiGuard.deleteFile(dir);
            } else {
                // A path that does not exist counts as success, because ret stays true.
                if (dir.exists()) {
                    ret = SensitiveApiGuard.deleteFile(dir);
                }
            }

            return ret;
        }
    }
}
