/*
 * SoLoader backed by System.loadLibrary. load wraps loadLibrary and turns any Throwable, such as
 * UnsatisfiedLinkError, into a logged false.
 */
package com.valdanor.almighty.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;

import java.io.File;

public class DefaultSoLoader extends SoLoader {
    @Override
    public boolean load(String name) {
        try {
            loadLibrary(name);
            return true;
        } catch (Throwable e) {
            Logger2.info("Almighty.AlmightyDefaultSoLoader", "load", e);
            return false;
        }
    }

    @Override
    public void loadLibrary(String name) throws RuntimeException {
        System.loadLibrary(name);
    }

    @Override
    public boolean isInstalled(Context context, String name) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo != null && !TextUtils.isEmpty(applicationInfo.nativeLibraryDir)) {
            String libFileName = System.mapLibraryName(name);
            return new File(applicationInfo.nativeLibraryDir, libFileName).exists();
        }

        return false;
    }
}
