package com.melnodex.api;

import android.app.Activity;
import android.content.Context;

import com.valdanor.router.ModuleService;

import java.util.List;

/**
 * Batch media downloads ("DownloadService"), with or without the progress dialog.
 */
public interface IDownloadService extends ModuleService {
    void initDownloadService(Context context);

    void downloadMediaWithDialog(Activity activity, String bizId, List<String> mediaList, DownloadCallback callback);

    void downloadMedia(String bizId, List<String> mediaList, DownloadCallback callback);
}
