/*
 * Lazily builds and caches the absolute path of the ALMIGHTY-scoped files directory, always ending
 * in the file separator so callers can append file names directly.
 */
package com.valdanor.almighty.path;

import com.valdanor.almighty.AlmightyAppHolder;
import com.valdanor.almighty.util.FileCheckUtils;
import com.valdanor.pinduoduo.storage2.StorageDirs;
import com.valdanor.pinduoduo.storage2.StorageScope;

import java.io.File;

public class AlmightyPaths {

    private static String dirPath;

    public static synchronized String getAlmightyDir() {
        // synchronized stops two threads from both building the path; once set, the cached value
        // is reused on every later call.
        if (FileCheckUtils.isEmpty(dirPath)) {
            String path = StorageDirs.getFilesDir(AlmightyAppHolder.getContext(), StorageScope.ALMIGHTY).getAbsolutePath();
            if (!path.endsWith(File.separator)) {
                dirPath = path + File.separator;
            } else {
                dirPath = path;
            }
        }
        return dirPath;
    }

}
