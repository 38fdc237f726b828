/*
 * Static front for the routed download service. Each method looks up IDownloadService by the name
 * DownloadService if none is cached, stores it in the shared static field, and forwards its
 * arguments unchanged. Whichever of the three methods runs first fills the cache, and later calls
 * reuse it.
 */
package com.melnodex.tuanzhang.download;

import android.app.Activity;
import android.content.Context;

import com.melnodex.api.DownloadCallback;
import com.melnodex.api.IDownloadService;
import com.valdanor.router.Router;

import java.util.List;

public class DownloadServiceHelper {
    private static IDownloadService downloadService;

    public static void initDownloadService(Context context){
        if(downloadService == null){
            downloadService = Router.build("DownloadService").getGlobalService(IDownloadService.class);
        }
        // Runs on every call, even when the service was already cached, so each init call reaches
        // the service again.
        downloadService.initDownloadService(context);

    }
    public static void downloadMedia(String referer, List<String> mediaPathList, DownloadCallback callback){
        if(downloadService == null){
            downloadService = Router.build("DownloadService").getGlobalService(IDownloadService.class);
        }
        downloadService.downloadMedia(referer, mediaPathList, callback);
    }

    public static void downloadMediaWithDialog(Activity activity,String referer, List<String> mediaPathList, DownloadCallback callback){
        if(downloadService == null){
            downloadService = Router.build("DownloadService").getGlobalService(IDownloadService.class);
        }
        downloadService.downloadMediaWithDialog(activity,referer, mediaPathList, callback);
    }
}
