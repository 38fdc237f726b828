package com.melnodex.tuanzhang.app;

import android.content.Context;

import java.io.File;

/**
 * The app's own storage root: its external files folder, or the internal one when there is no
 * external storage.
 */
public final class AppStorage {
    private static final AppStorage INSTANCE = new AppStorage();

    private AppStorage() {
    }

    public static AppStorage getInstance() {
        return INSTANCE;
    }

    public String getRootDir() {
        Context context = PddApp.get().getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
