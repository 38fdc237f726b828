/*
 * A serializable data source that adds scene id, H.265 flag, SPS info, bitrate and preload size to
 * the base class. Two instances are equal when their current URLs match, and a new instance can be
 * built empty or from a URL.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.data;

import android.text.TextUtils;

import java.io.Serializable;

public class DataSource extends com.valdanor.pdd_av_fundation.pddplayer.g.DataSource implements Serializable {

	private String sceneId;
	private boolean h265;
	private String spsInfo;
	private int bitrate;
	private long preloadSize;

	public DataSource() {
	}

	public DataSource(String url) {
		setUrl(url);
	}

	@Override
	public boolean equals(Object dsobj) {
		// TextUtils.equals treats two null current URLs as equal, so two sources without URLs
		// compare equal.
		if (!(dsobj instanceof DataSource)) {
			return false;
		} else {
			return TextUtils.equals(this.getCurrentUrl(), ((DataSource) dsobj).getCurrentUrl());
		}
	}

	@Override
	public int hashCode() {
		// Hashes the url field; when it is empty, the hash comes from the superclass.
		if (!TextUtils.isEmpty(this.url)) {
			return this.url.hashCode();
		} else {
			return super.hashCode();
		}
	}

	@Override
	public String toString() {
		return "DataSource{, url='" + getUrl() + "', originUrl " + getCurrentUrl() + "', uri=" + uri + ", extra=" + extras + "}";
	}

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}

	public String getSceneId() {
		return sceneId;
	}

	public void setH265(boolean h265) {
		this.h265 = h265;
	}

	public boolean isH265() {
		return h265;
	}

	public void setSpsInfo(String spsInfo) {
		this.spsInfo = spsInfo;
	}

	public String getSpsInfo() {
		return spsInfo;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getBitrate() {
		return bitrate;
	}

	public long getPreloadSize() {
		return preloadSize;
	}
}
