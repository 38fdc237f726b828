package com.valdanor.pdd_av_foundation.playcontrol.controller;

import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;

import java.util.List;

/**
 * The business side of a controller: which business and scene it plays for, the play scenario
 * and usage, the options the business config gives, and the switches set through properties.
 */
public class PlayControlState {
    private String businessId;
    private String subBusinessId;
    private int playScenario;
    private int playPolicy;
    private int cacheMode;
    private List<PlayerOption> playerOptions;
    private long startPosition;
    private boolean autoPlay;
    private boolean fullScreen;
    private boolean showIdChanged;
    private int playUsage;
    private String businessContext;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getSubBusinessId() {
        return subBusinessId;
    }

    public void setSubBusinessId(String subBusinessId) {
        this.subBusinessId = subBusinessId;
    }

    public int getPlayScenario() {
        return playScenario;
    }

    public void setPlayScenario(int playScenario) {
        this.playScenario = playScenario;
    }

    public int getPlayPolicyCode() {
        return playPolicy;
    }

    public void setPlayPolicy(int playPolicy) {
        this.playPolicy = playPolicy;
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public List<PlayerOption> getPlayerOptions() {
        return playerOptions;
    }

    public void setPlayerOptions(List<PlayerOption> playerOptions) {
        this.playerOptions = playerOptions;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isShowIdChanged() {
        return showIdChanged;
    }

    public void setShowIdChanged(boolean showIdChanged) {
        this.showIdChanged = showIdChanged;
    }

    public void setPlayUsage(int playUsage) {
        this.playUsage = playUsage;
    }

    public void setBusinessContext(String businessContext) {
        this.businessContext = businessContext;
    }

    /** The state as the play data handler applies it when the data source is set up. */
    public PlayControlState getPlayConfig() {
        return this;
    }
}
