/*
 * Handles a page's request to share or save a list of media items. invoke checks storage
 * permission, then sends the request to either doShareSource or doDownloadSource depending on the
 * share style, and always answers the page at once with an empty response. doShareSource copies
 * the text and picks a share channel from how many images and videos are present, and it can fall
 * back to doDownloadSource. doDownloadSource starts a download dialog on the UI thread and
 * registers each finished file with the gallery through a DownloadCallback.
 */
package com.melnodex.tuanzhang.jsapi.shareSource;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.melnodex.api.DownloadCallback;
import com.melnodex.tuanzhang.base.mediabrowser.MediaData;
import com.melnodex.tuanzhang.base.storage.AlbumRefreshUtils;
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClient;
import com.melnodex.tuanzhang.base_widget.ToastUtil;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.download.DownloadServiceHelper;
import com.melnodex.tuanzhang.request.JSApiShareSourceRequest;
import com.melnodex.tuanzhang.response.JSApiShareSourceResponse;
import com.melnodex.tuanzhang.share_api.IShareService;
import com.melnodex.tuanzhang.util.ClipboardHelper;
import com.melnodex.tuanzhang.webframe.WebFrameResources;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.google.gson.Gson;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.util.LinkedList;
import java.util.List;

public class JSApiShareSource extends JSApiBase {
    private final static String TAG = "JSApiShareSource";

    public JSApiShareSource(String apiName) {
        super(apiName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String param) {

        JSApiShareSourceRequest request = JsonFormatUtils.fromJson(param, JSApiShareSourceRequest.class);
        JSApiShareSourceResponse response = new JSApiShareSourceResponse();

        // Both sharing and downloading need write access to external storage. Without it, the user
        // only sees a toast and no share or download starts, but the callback below is still sent.
        if (SensitiveApiGuard.checkPermissionCompat(
                AppContext.getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show(AppContext.getApplication().getString(WebFrameResources.string.storage_permission_denied));
        } else {
            if (request != null) {
                // Any share style other than TYPE_SHARE is treated as a download request.
                if (request.getShareStyle() == JSApiShareSourceRequest.TYPE_SHARE) {
                    doShareSource(jsApiContext, request);
                } else {
                    doDownloadSource(jsApiContext, request);
                }
            }
        }

        // The empty response goes back before any share or download finishes, so the page learns
        // nothing about how the action turned out.
        evaluateJS(jsApiContext, callbackId, new Gson().toJson(response));
    }

    /**
     * Copies the shared text to the clipboard with a toast, then divides the media into images and
     * a single video URL.
     */
    private void doShareSource(final JSApiContext jsApiContext, JSApiShareSourceRequest request) {

        String sharedText = request.getSharedText();

        if (!TextUtils.isEmpty(sharedText)) {
            ClipboardHelper.copyToClipboard(AppContext.getApplication(), sharedText);
            ToastUtil.show(AppContext.getApplication().getString(WebFrameResources.string.copied_to_clipboard));
        }

        List<MediaData> urlSources = request.getUrlSources();

        if (urlSources != null && !urlSources.isEmpty()) {
            List<String> images = new LinkedList<>();
            String video = "";
            for (MediaData mediaData : urlSources) {
                if (mediaData == null) {
                    continue;
                }

                // Only one video is kept: each later video overwrites the earlier one, so the last
                // video in the list wins.
                if (mediaData.isVideo()) {
                    video = mediaData.getSourceUrl();
                    continue;
                }
                images.add(mediaData.getSourceUrl());
            }

            int size = images.size();
            IShareService shareService = IShareService.getShareService();
            // Choices, traced: a lone video with no images falls back to downloading; [imageA]
            // shares imageA to a WeChat chat session; [imageA, imageB] opens the system share
            // sheet; [imageA, videoV] counts one image and shares only imageA, so the video is
            // dropped.
            if (!TextUtils.isEmpty(video) && size == 0) {
                doDownloadSource(jsApiContext, request);
            } else if (size == 1) {
                shareService.shareImageWithShareBean(images, AppContext.getApplication(), SendMessageToWX.Req.WXSceneSession);
            } else if (size > 1) {
                shareService.systemShare(jsApiContext.getFragment(), images);
            } else {
                // Reached when every item was null, or when no images were found and the video URL
                // is empty.
                Logger2.error(TAG, "empty media source!");
            }
        }
    }

    /**
     * Downloads every media item into the photo directory and adds each file to the gallery. It
     * does nothing when there is no fragment or the host activity is no longer alive.
     */
    private void doDownloadSource(final JSApiContext jsApiContext, JSApiShareSourceRequest request) {

        if(jsApiContext.getFragment() == null){
            return;
        }

        final Activity activity = jsApiContext.getFragment().getActivity();

        if (!LifecycleUtils.isContextAlive(activity)) {
            return;
        }

        List<MediaData> urlSources = request.getUrlSources();

        if (urlSources != null && !urlSources.isEmpty()) {
            List<String> urlSourceList = new LinkedList<>();
            final List<String> videoUrlList = new LinkedList<>();

            for (MediaData mediaData : urlSources) {

                if (mediaData == null) {
                    continue;
                }

                // A video URL goes into both lists. videoUrlList only marks which downloaded files
                // need video registration, and urlSourceList holds everything to download.
                if (mediaData.isVideo()) {
                    videoUrlList.add(mediaData.getSourceUrl());
                }

                urlSourceList.add(mediaData.getSourceUrl());
            }

            // The download dialog and the clipboard write run on the activity's UI thread, because
            // this method can be called from invoke's thread.
            activity.runOnUiThread(() -> {
                DownloadCallback downloadCallback = new DownloadCallback() {
                    @Override
                    public void onProgress(String jobId, final String url, final String filePath, int current, int total) {
                        // Progress can arrive after the activity is destroyed, so gallery
                        // registration stops once the context is dead.
                        if (!LifecycleUtils.isContextAlive(activity)) {
                            return;
                        }

                        // Register the downloaded file with the gallery
                        if (videoUrlList.contains(url)) {
                            // Videos are registered only through a database insert. Images are
                            // both broadcast and inserted, so the gallery picks them up.
                            AlbumRefreshUtils.refreshVideoWithInsertDB(activity, filePath);
                        } else {
                            AlbumRefreshUtils.refreshAlbumWithBroadcast(activity, filePath);
                            AlbumRefreshUtils.refreshAlbumWithInsertDB(activity, filePath);
                        }
                    }

                    @Override
                    public void onCompleted(String jobId, List<String> finishUrlList, List<String> failUrlList) {
                    }

                    @Override
                    public void onShareClick() {
                        // The dialog's share action only opens WeChat and does not pass the files
                        // along.
                        WeChatOpenApiClient.getInstance().openWeChatApp();
                    }

                };
                DownloadServiceHelper.downloadMediaWithDialog(activity, AlbumRefreshUtils.getPhotoDir(activity), urlSourceList, downloadCallback);

                // The text is copied again here without a toast. When a lone video comes through
                // doShareSource, this means the text is copied twice.
                String sharedText = request.getSharedText();

                if (!TextUtils.isEmpty(sharedText)) {
                    ClipboardHelper.copyToClipboard(AppContext.getApplication(), sharedText);
                }
            });

        }
    }
}
