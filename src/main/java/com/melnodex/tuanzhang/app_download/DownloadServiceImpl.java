/*
 * Implements IDownloadService by configuring the shared download singletons and starting batch
 * media downloads, either behind DownloadDialog or without any UI. initDownloadService sets the
 * network delegate and the caller manager class on the singletons that both download methods use.
 * downloadMedia builds the same batch as the dialog, but it posts each callback through
 * ThreadUtils instead of updating views.
 */
package com.melnodex.tuanzhang.app_download;

import android.app.Activity;
import android.content.Context;

import com.melnodex.api.DownloadCallback;
import com.melnodex.api.IDownloadService;
import com.melnodex.tuanzhang.base.storage.ThreadUtils;
import com.valdanor.basiccomponent.download.DownloadManager;
import com.valdanor.basiccomponent.net.DefaultNetDelegate;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadBatch;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadListener;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.pinduoduo.appcontext.AppContext;

import java.util.List;

public class DownloadServiceImpl implements IDownloadService {

    @Override
    public void initDownloadService(Context context){
        // The delegate returns the application context, so the context parameter of this method is
        // not used.
        DownloadManager.setNetDelegate(new DefaultNetDelegate() {
            @Override
            public Context getContext() {
                return AppContext.getApplication();
            }
        });
        // Registers DownloadManager as the class IrisDownloadService uses for its batch callers.
        IrisDownloadService.getInstance().setCallerManagerClass(DownloadManager.class);
    }

    @Override
    public void downloadMediaWithDialog(Activity activity, String bizId, List<String> mediaList, DownloadCallback callback) {

        // setCancelable(false) blocks back press and outside touches, so the dialog closes only
        // through its own click handling. show() is what starts the download.
        new DownloadDialog(activity)
                .allowCancel(false)
                .setBizId(bizId)
                .setMediaList(mediaList)
                .setCallback(callback)
                .show();
    }


    @Override
    public void downloadMedia(String bizId, List<String> mediaList, DownloadCallback callback) {
     DownloadBatch batch = new DownloadBatch.BatchBuilder().setUrl(bizId)
                .addIds(mediaList)
                .setSaveDir("DownloadDialog")
                .setWifiOnly(false)
                .build();
        // The caller is not stored, so this path has no way to cancel the batch. There is also no
        // lifecycle check, so callbacks are delivered whatever state the app's screens are in.
        IrisDownloadService.getInstance()
                        .newBatchCaller(batch)
                        .attachListener(new DownloadListener() {
                            @Override
                            public void onBatchStatusChanged(String url, List<String> successIdList, List<String> failureIdList) {
                                // The null check on callback runs inside the posted task, at
                                // delivery time rather than when the event arrives.
                                ThreadUtils.post(() -> {
                                    if(callback != null){
                                        callback.onCompleted(url,successIdList,failureIdList);
                                    }
                                });

                            }

                            @Override
                            public void onStatusChanged(String id, DownloadResponse downloadResponse, int completed, int total) {
                                // Each progress event passes on the response's url and save path
                                // together with the completed and total counts, unchanged.
                                ThreadUtils.post(() -> {
                                    if(callback != null){
                                        callback.onProgress(id,downloadResponse.getUrl(),downloadResponse.getFileSavePath(),completed,total);
                                    }
                                });

                            }
                        });
    }
}
