/*
 * Maps a Context and a StorageScope to per-feature files, cache and data directories.
 */
package com.valdanor.pinduoduo.storage2;

import android.content.Context;

import java.io.File;

public interface StorageDirProvider {

    File getFilesDir(Context context, StorageScope scope);

    File getCacheDir(Context context, StorageScope scope);

    File getDataDir(Context context, StorageScope scope);
}
