/*
 * Decides whether the player should be restarted when a new play model arrives. The checks run in
 * a fixed order: first an error-while-started state (retry type 8), then a fast-open URL that no
 * longer contains the new show id while playing (type 9), then a change of small-window state when
 * quality verification is requested (type 10). The first check that matches wins. When a refresh
 * is chosen, retry_play and quit_retry_type are written to the controller's reporter. The
 * controller is held weakly, so the result is false once it has been collected.
 */
package com.valdanor.pdd_av_foundation.playcontrol.handler;

import android.text.TextUtils;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayerInfoProvider;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.utils.PlayerControllerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.List;

public class RefreshControllerHandler extends WeakControllerHolder {

    /**
     * Read once per instance from a cached AB switch that defaults to false. It gates the
     * error-while-started restart.
     */
    private boolean restartOnModelUpdate = InnerPlayerGreyUtil.isABWithMemCache("ab_update_playmodel_restart_0650", false);
    /**
     * Read the same way. It gates the show-id check for fast-open URLs.
     */
    private boolean restartOnStreamChange = InnerPlayerGreyUtil.isABWithMemCache("restart_stream_name_changed_0648", false);

    public RefreshControllerHandler(PlayerInfoProvider controller) {
        super(controller);
    }

    /**
     * Returns true when a restart is needed. The flag bool_need_vertify_quality is read from props
     * before the controller check, so props must be non-null even when the controller is gone.
     */
    public boolean shouldRefresh(PlayInfo newModel, PlayerProperties props) {
        boolean needVerifyQuality = props.getBoolean("bool_need_vertify_quality");
        boolean needRefresh = false;
        PlayerInfoProvider controller = getController();
        if (controller == null) {
            return needRefresh;
        }
        // This stays 0 when no refresh is chosen. It is reported only when needRefresh ends up
        // true.
        int retryType = 0;
        PlayerControllerReporter reporter = controller.getReportData();
        if (restartOnModelUpdate && controller.getProperty(1012).getBoolean("bool_has_error") && controller.getProperty(1084).getBoolean("bool_is_external_started")) {
            needRefresh = true;
            retryType = 8;
            PlayerLogger.i("RefreshControllerHandler", logTag, "is in error and started, retry");
        } else {
            // If the current model is missing or is not a PlayInfo, neither the show-id check nor
            // the quality check runs.
            Object playModelObj = controller.getProperty(1057).getObject("object_get_playmodel");
            if (playModelObj instanceof PlayInfo) {
                PlayInfo currentModel = (PlayInfo) playModelObj;
                if (restartOnStreamChange && isRefreshableModel(currentModel)) {
                    if (currentModel.isFastOpenUrl()) {
                        String showId = newModel.getShowId();
                        boolean containsShowId = containsShowId(showId, currentModel.getAllBitStreams());
                        PlayerLogger.i("RefreshControllerHandler", logTag,
                                          "updateShowId: " + showId + " containShowId: " + containsShowId + " isPlaying: " + controller.isPlaying());
                        // An empty or null show id never triggers a restart. Example: show id
                        // "abc", no bit-stream URL containing "abc", and the player playing gives
                        // type 9.
                        if (!TextUtils.isEmpty(showId) && !containsShowId && controller.isPlaying()) {
                            needRefresh = true;
                            retryType = 9;
                            PlayerLogger.i("RefreshControllerHandler", logTag, "showId changed, restart");
                            reporter.putFloat("fast_open_url_invalid", 1f);
                        }
                    }
                }
                // This runs only when the show-id check did not already decide. So at most one
                // retry type is recorded per call.
                if (!needRefresh && needVerifyQuality) {
                    PlayerLogger.i("RefreshControllerHandler", logTag, "need verity quality");
                    if (newModel.isSmallWindow() != currentModel.isSmallWindow() && controller.isPlaying()) {
                        needRefresh = true;
                        retryType = 10;
                        PlayerLogger.i("RefreshControllerHandler", logTag,
                                          "refresh while current isSmallWindow " + currentModel.isSmallWindow() + " new: " + newModel.isSmallWindow());
                    }
                }
            }
        }
        // Both metrics are written together, so quit_retry_type is always 8, 9 or 10 here.
        if (needRefresh) {
            reporter.putFloat("retry_play", 1f);
            reporter.putFloat("quit_retry_type", retryType);
        }
        return needRefresh;
    }

    /**
     * True only for model types 0 and 2. It is also false when the model is null or the controller
     * has been collected.
     */
    private boolean isRefreshableModel(PlayInfo model) {
        PlayInfo c = getController() == null ? null : model;
        boolean result = c != null && (c.getType() == 0 || c.getType() == 2);
        return result;
    }

    /**
     * Substring match of the show id against each bit stream's play URL, returning on the first
     * hit. A null list or null id gives false, and null or empty URLs are skipped. Example: id
     * "x1" matches the URL "…/x1_720.flv".
     */
    private boolean containsShowId(String showId, List<BitStream> allBitStreams) {
        if (allBitStreams != null) {
            if (showId != null) {
                for (BitStream bitStream : allBitStreams) {
                    String url = bitStream.getPlayUrl();
                    if (url != null && !TextUtils.isEmpty(url)) {
                        boolean contains = url.contains(showId);
                        if (contains) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

}
