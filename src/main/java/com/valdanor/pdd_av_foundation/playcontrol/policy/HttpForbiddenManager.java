/*
 * Handles a forbidden playback error by passing the current data source's URL and ids, as JSON, to
 * the responder registered under key 1 in the controller's retry handler map. It acts only when
 * the feature switch is on, the session and extras exist, and the extra code matches one value.
 * The retry stats accessors use the same pause and reset pattern as the other retry managers.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import android.os.Bundle;
import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.response.JsonResponder;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerSession;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpForbiddenManager implements ForbiddenHandler, RetryStats {

    /**
     * Read once per instance. It defaults to true when the switch is absent.
     */
    private final boolean enabled = FeatureSwitchShell.getInstance().getBoolean("ab_play_control_refresh_when_403", true);
    private InnerPlayController controller;
    private Runnable retryAction;
    private String logTag = hashCode() + "";
    private int retryCount;
    private long retryStartMs;
    private long totalMs;

    public HttpForbiddenManager(InnerPlayController controller, Runnable retryAction) {
        this.controller = controller;
        this.retryAction = retryAction;
    }

    @Override
    public boolean handleForbidden(final int code, Bundle extra, Runnable postFix) {
        // The controller must be non-null, because the session, bit stream and map are fetched
        // before any check.
        PlayerSession playerSession = controller.getPlayerCore();
        BitStream bitStream = controller.getCurrentBitStream();
        // The map must be non-null whenever the extra code matches, because get is called on it.
        Map<Integer, JsonResponder> retryHandlerMap = controller.getRetryHandlerMap();
        if (playerSession == null || extra == null) {
            return false;
        }
        if (!enabled) {
            return false;
        }
        // Only this one extra code is handled. A missing key reads as 0 and falls through to
        // false.
        if (extra.getInt("extra_code") == -858797304) {
            DataSource dataSource = playerSession.getPlayerStateSnapshot().getDataSource();
            JsonResponder callback = retryHandlerMap.get(1);
            if (dataSource != null && callback != null) {
                JSONObject json = new JSONObject();
                // If a put fails, the error is logged and the partly filled JSON is still sent.
                try {
                    json.put("origin_url", dataSource.getUrl());
                    json.put("feed_id", dataSource.getTraceId());
                    json.put("page_from", dataSource.getPlayId());
                } catch (JSONException e) {
                    PlayerLogger.e("HttpForbiddenManager", logTag, e.getMessage());
                }
                // The response callback passed here is an empty implementation.
                callback.respond(json, new JsonResponder.ResponseCallback() {

                });
                // True means the request was handed to the responder. It does not mean playback
                // recovered.
                return true;
            }
        }
        return false;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void pauseTiming() {
        // Adds the open window to the total and closes it. It does nothing when no window is open.
        if (retryStartMs != 0) {
            totalMs += (SystemClock.elapsedRealtime() - retryStartMs);
            retryStartMs = 0;
        }
    }

    @Override
    public long getTotalTime() {
        return totalMs;
    }

    @Override
    public void resetStats() {
        retryCount = 0;
        retryStartMs = 0;
        totalMs = 0;
    }

    @Override
    public void detach() {

    }
}
