/*
 * Wraps one player session for use as a layout view: it creates a full-size SessionContainer child
 * and forwards each playback call to the PlaySessionManager singleton under its own session id and
 * view id. Flags, aspect ratio and receiver values are kept locally and also pushed at once when
 * the manager already has the session. prepare() binds the session the first time, replaying that
 * cached state and the listeners, and only re-prepares when the data source differs from the one
 * the session holds. setPlaySessionId should be called before prepare, since switching ids later
 * drops the cached state and stops and unbinds the old session.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pddplayerkit.model.ReceiverValue;
import com.valdanor.pdd_av_foundation.pddplayerkit.source.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.listener.OnErrorEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.listener.OnPlayerEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.receiver.GroupValue;
import com.valdanor.pdd_av_foundation.pddplayerkit.receiver.ReceiverGroup;
import com.valdanor.pdd_av_foundation.pddplayerkit.receiver.OnReceiverEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.IPlayerShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlaySessionManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.protocol.PDDPlaySessionConfig;

import java.util.HashMap;
import java.util.Map;

public class PDDPlayerShellView extends FrameLayout implements IPlayerShell {

    private OnPlayerEventListener playerEventListener;
    private OnErrorEventListener errorEventListener;
    private OnReceiverEventListener receiverEventListener;
    /**
     * The one content view for the session; setReceiverGroup and bindListeners reuse this same
     * instance, so it is never replaced.
     */
    private SessionContainer playerView;
    /**
     * Key for every PlaySessionManager call; starts as a time-derived value until setPlaySessionId
     * assigns a real one.
     */
    private int playSessionId;
    /**
     * False until setPlaySessionId runs, so the first assignment never tears down the time-derived
     * default session.
     */
    private boolean hasSessionId;
    private ReceiverGroup receiverGroup;
    private int flags;
    private int playViewId;
    private DataSource dataSource;


    /**
     * Receiver values set on this view, replayed onto the session in bindToPlaySession; setting
     * the same key again replaces the earlier value.
     */
    private Map<String, ReceiverValue> receiverValues = new HashMap<>();
    private int aspectRatio = 0;

    private boolean isInitialized = false;


    public PDDPlayerShellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PDDPlayerShellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The cast keeps only the low 32 bits of the millisecond clock, so the number can be
        // negative; both ids come from the clock and will usually be equal.
        playSessionId = (int) System.currentTimeMillis();
        playViewId = (int) System.currentTimeMillis();
        playerView = new SessionContainer(context);
        addView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Logger2.info("PDDPlayerShellView", "playViewId is " + playViewId);

    }

    /**
     * Switching to a different id after one was set clears the cached flags, ratio and receiver
     * values, then stops and unbinds the old session only if the manager still holds it; passing
     * the same id again changes nothing.
     */
    @Override
    public void setPlaySessionId(int sessionId) {
        if (hasSessionId) {
            if (sessionId != playSessionId) {
                resetState();
                if (PlaySessionManager.getInstance().hasSession(playSessionId)) {
                    PlaySessionManager.getInstance().stop(playSessionId);
                    PlaySessionManager.getInstance().unbindSession(playSessionId);
                }
            }
        }
        this.playSessionId = sessionId;
        hasSessionId = true;
    }

    private void resetState() {
        this.flags = 0;
        this.aspectRatio = 0;
        receiverValues.clear();
    }

    @Override
    public int getPlaySessionId() {
        return playSessionId;
    }

    @Override
    public Bitmap getSnapshot() {
        return PlaySessionManager.getInstance().getSnapshot(playSessionId);
    }

    /**
     * Registers the container passed in, not the playerView field, under the current session and
     * view ids.
     */
    @Override
    public void setSessionContainer(SessionContainer playerView) {
        PlaySessionManager.getInstance().setSessionContainer(playSessionId, playerView, playViewId);
    }

    @Override
    public void setProtocol(PDDPlaySessionConfig protocol) {
        PlaySessionManager.getInstance().setProtocol(protocol);
    }

    @Override
    public void setPlayScenario(int scenario) {
        PlaySessionManager.getInstance().setPlayScenario(scenario);
    }

    @Override
    public void setOption(String optName, String optValue) {
        PlaySessionManager.getInstance().setOption(optName, optValue);
    }

    @Override
    public void setOnPlayerEventListener(OnPlayerEventListener playerEventListener) {
        this.playerEventListener = playerEventListener;
    }

    @Override
    public void setOnErrorEventListener(OnErrorEventListener errorEventListener) {
        this.errorEventListener = errorEventListener;
    }

    @Override
    public void setOnReceiverEventListener(OnReceiverEventListener receiverEventListener) {
        this.receiverEventListener = receiverEventListener;
    }

    /**
     * A null group is ignored. The container is taken out of its current parent before being added
     * back, because addView throws when the child already has a parent.
     */
    public void setReceiverGroup(ReceiverGroup receiverGroup) {
        if (receiverGroup == null) return;

        detachPlayerView();

        this.receiverGroup = receiverGroup;
        playerView.setReceiverGroup(receiverGroup);
        addView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Prefers the session's group value and falls back to the local receiver group only when the
     * manager returns null.
     */
    @Override
    public GroupValue getGroupValue() {
        GroupValue groupValue = PlaySessionManager.getInstance().getGroupValue(playSessionId);

        if (groupValue == null && receiverGroup != null) {
            groupValue = receiverGroup.getGroupValue();
        }
        return groupValue;
    }

    private void detachPlayerView() {
        playerView.detachReceiverGroup();
        ViewParent vp = playerView.getParent();
        if (vp instanceof ViewGroup) {
            ((ViewGroup) vp).removeView(playerView);
        }
    }

    /**
     * Stored first so a session bound later by prepare still receives the value; forwarded now
     * only if the session already exists.
     */
    @Override
    public void setReceiverValue(String key, ReceiverValue value) {
        receiverValues.put(key, value);
        if (PlaySessionManager.getInstance().hasSession(playSessionId)) {
            PlaySessionManager.getInstance().setReceiverValue(playSessionId, key, value);
        }
    }

    /**
     * Bits are OR-ed into the cached mask, so repeated calls accumulate; the same bits are
     * forwarded when a session exists.
     */
    @Override
    public void addFlags(int flags) {
        this.flags |= flags;
        if (PlaySessionManager.getInstance().hasSession(playSessionId)) {
            PlaySessionManager.getInstance().addFlags(playSessionId, flags);
        }
    }

    /**
     * Clears only the given bits, e.g. a mask of 0x13 minus 0x10 leaves 0x03.
     */
    @Override
    public void removeFlags(int flags) {
        this.flags &= (~flags);
        if (PlaySessionManager.getInstance().hasSession(playSessionId)) {
            PlaySessionManager.getInstance().removeFlags(playSessionId, flags);
        }
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (PlaySessionManager.getInstance().hasSession(playSessionId)) {
            PlaySessionManager.getInstance().setAspectRatio(playSessionId, aspectRatio);
        }
    }

    /**
     * Unlike flags, ratio and receiver values, volume, speed and render type are not cached here,
     * so calls made before prepare binds the session are not replayed.
     */
    @Override
    public void setVolume(float left, float right) {
        PlaySessionManager.getInstance().setVolume(playSessionId, left, right);
    }

    @Override
    public void setSpeed(float speed) {
        PlaySessionManager.getInstance().setSpeed(playSessionId, speed);
    }

    @Override
    public void setRenderType(int renderType) {
        PlaySessionManager.getInstance().setRenderType(playSessionId, renderType);
    }

    /**
     * Only stored; the session receives it in prepare.
     */
    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Case one: no session yet, so the origin state is read before binding, the session is bound
     * and given the data source, and prepare always runs. Case two: the session exists, so
     * listeners are rebound every time and prepare runs only if the stored source is missing or
     * not equal to the new one.
     */
    @Override
    public void prepare() {
        Logger2.debug("PDDPlayerShellView", "shell prepare");
        boolean isSessionInit = PlaySessionManager.getInstance().hasSession(playSessionId);
        boolean dataSourceChanged = false;
        // Stays null when the session already exists, so the loop mode is carried over only on
        // first binding.
        com.valdanor.pdd_av_foundation.pddplayerkit.state.PlayerSessionState origin = null;
        if (!isSessionInit) {
            origin = PlaySessionManager.getInstance().getOriginSessionState(playSessionId);
            bindToPlaySession();
            PlaySessionManager.getInstance().setDataSource(playSessionId, dataSource);
            dataSourceChanged = true;


        } else {
            DataSource dataSource2 = PlaySessionManager.getInstance().getPlayerSessionState(playSessionId) == null ? null
                    : PlaySessionManager.getInstance().getPlayerSessionState(playSessionId).getDataSource();
            // Relies on DataSource.equals; a session holding no source counts as changed.
            dataSourceChanged = dataSource2 == null || !dataSource2.equals(dataSource);
            bindListeners(); //每次都需要重新绑定监听器
            Logger2.debug("PDDPlayerShellView", "origin dataSource is " + dataSource2 + " new dataSource is " + dataSource);
            if (dataSourceChanged) {
                PlaySessionManager.getInstance().setDataSource(playSessionId, dataSource); //必要情况下 重新设置新的数据源
            }

        }
        if (dataSourceChanged) {
            PlaySessionManager.getInstance().prepare(playSessionId);
            // flag 0x10: carry the origin session's value over to the new session
            if (null != origin && (flags & 0x10) == 0x10) {
                PlaySessionManager.getInstance().setLoopMode(playSessionId, (int) origin.getLoopMode());
            }
        }
    }

    /**
     * Binds first so the following calls reach a session the manager holds, then pushes the cached
     * aspect ratio, flags, listeners and non-null receiver values.
     */
    private void bindToPlaySession() {
        Logger2.debug("PDDPlayerShellView", "bindToPlaySession sessionId is " + playSessionId + " playViewId is " + playViewId);
        PlaySessionManager.getInstance().bindPlaySession(getContext(), playSessionId, playViewId);
        PlaySessionManager.getInstance().setAspectRatio(playSessionId, aspectRatio);
        PlaySessionManager.getInstance().addFlags(playSessionId, flags);
        bindListeners();
        for (String key : receiverValues.keySet()) {
            if (receiverValues.get(key) != null) {
                PlaySessionManager.getInstance().setReceiverValue(playSessionId, key, receiverValues.get(key));
            }
        }
    }

    /**
     * Hands over the current listener fields, including nulls, so a listener set after binding
     * takes effect on the next prepare.
     */
    private void bindListeners() {
        Logger2.debug("PDDPlayerShellView", "bindToPlaySession sessionId is " + playSessionId + " playViewId is " + playViewId);
        PlaySessionManager.getInstance().setSessionContainer(playSessionId, playerView, playViewId);
        PlaySessionManager.getInstance().setOnErrorEventListener(playSessionId, errorEventListener);
        PlaySessionManager.getInstance().setOnPlayerEventListener(playSessionId, playerEventListener);
        PlaySessionManager.getInstance().setOnReceiverEventListener(playSessionId, receiverEventListener);
    }

    @Override
    public void reset() {
        PlaySessionManager.getInstance().reset(playSessionId);
    }

    @Override
    public boolean isPlaying() {
        return PlaySessionManager.getInstance().isPlaying(playSessionId);
    }

    @Override
    public long getCurrentPosition() {
        return PlaySessionManager.getInstance().getCurrentPosition(playSessionId);
    }

    @Override
    public long getDuration() {
        return PlaySessionManager.getInstance().getDuration(playSessionId);
    }

    @Override
    public long getBufferPercentage() {
        return PlaySessionManager.getInstance().getBufferPercentage(playSessionId);
    }

    @Override
    public int getState() {
        return PlaySessionManager.getInstance().getState(playSessionId);
    }

    @Override
    public void seekTo(int mesc) {
        PlaySessionManager.getInstance().seekTo(playSessionId, mesc);
    }

    @Override
    public void start() {
        PlaySessionManager.getInstance().start(playSessionId);
    }

    @Override
    public void pause() {
        PlaySessionManager.getInstance().pause(playSessionId);
    }

    @Override
    public void setLoopMode(int loop) {
        PlaySessionManager.getInstance().setLoopMode(playSessionId, loop);
    }

    @Override
    public void stop() {
        PlaySessionManager.getInstance().stop(playSessionId);
    }

    @Override
    public void release() {
        PlaySessionManager.getInstance().release(playSessionId);
    }

    @Override
    public void attachToView() {
        PlaySessionManager.getInstance().attachToView(playSessionId, playViewId);
    }


    @Override
    public com.valdanor.pdd_av_foundation.pddplayerkit.state.PlayerSessionState getPlayerSessionState() {
        return PlaySessionManager.getInstance().getPlayerSessionState(playSessionId);
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger2.info("PDDPlayerShellView", " playSession id " + playSessionId + " detach from window --------");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        Logger2.info("PDDPlayerShellView", " playSession id " + playSessionId + " attach from window ++++++++");
        super.onAttachedToWindow();
    }

    @Deprecated
    @Override
    public SessionContainer getSessionContainer() {
        return null;
    }
}
