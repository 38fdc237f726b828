/*
 * Holds one preload request for TronPreloader. The request is either a single URL with bitrate,
 * offset and type, or a list of StreamSource candidates with a scenario and select type used for
 * stream picking. Each URL passes through setUrl, so the stored scheme may already be rewritten to
 * HTTPS.
 */
package com.media.tronplayer.preload;

import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.util.PlayerFormatUtils;

import java.util.List;

public class PreloadSource {
    private int bitrate;
    private int type;
    private int offset;
    private String url;
    private String pageFrom;
    private boolean isPreloadEnd;
    private boolean isNeedPreload;

    /**
     * Set only by the list constructor. The other constructors leave it null.
     */
    private List<StreamSource> mPreloadSources;
    private int playScenario;
    private String businessId;
    private String subBusinessId;
    private int selectType;

    /**
     * Leaves url null and bitrate and offset at 0.
     */
    public PreloadSource(List<StreamSource> preloadSources, int type, int scenario, int selectType, String businessId, String subBusinessId) {
        this.type = type;
        this.playScenario = scenario;
        this.selectType = selectType;
        this.mPreloadSources = preloadSources;
        this.businessId = businessId;
        this.subBusinessId = subBusinessId;
    }

    /**
     * Unlike the four-argument constructor, this one keeps the given type even for HLS URLs.
     */
    public PreloadSource(String url, int bitrate, int offset, int type, String businessId, String subBusinessId) {
        setUrl(url);
        this.bitrate = bitrate;
        this.offset = offset;
        this.type = type;
        this.businessId = businessId;
        this.subBusinessId = subBusinessId;
    }

    public PreloadSource(String url, int bitrate, int offset, int type) {
        setUrl(url);
        this.bitrate = bitrate;
        this.offset = offset;
        this.type = type;
        // HLS detection overrides the caller's type.
        if (PlayerFormatUtils.isHLS(url)) {
            this.type = Type.HLS;
        }
    }

    /**
     * The type stays 0, which equals Type.VIDEO rather than UNKNOWN.
     */
    public PreloadSource(String url, boolean isPreloadEnd, boolean isNeedPreload) {
        setUrl(url);
        this.isPreloadEnd = isPreloadEnd;
        this.isNeedPreload = isNeedPreload;
    }

    public int getPlayScenario() { return playScenario; }

    public int getSelectType() {
        return selectType;
    }

    public List<StreamSource> getPreloadSources() {
        return mPreloadSources;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The result depends on the network state at call time, so the same input can be stored as
     * http or https.
     */
    public void setUrl(String url) {
        this.url = PlayerNetManager.getInstance().checkChangeProtocol(url);
    }

    /**
     * Returns this so the call can be chained after a constructor.
     */
    public PreloadSource pageFrom(String pageId) {
        pageFrom = pageId;
        return this;
    }

    public String getPageFrom() {
        return pageFrom;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isPreloadEnd() {
        return isPreloadEnd;
    }

    public boolean isNeedPreload() {
        return isNeedPreload;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getSubBusinessId() { return subBusinessId; }

    public interface Type {
        int UNKNOWN = -1;
        int VIDEO = 0;
        int LIVE = 1;
        int HLS = 2;
    }
}
