package com.valdanor.pdd_av_foundation.pddplayerkit.data;

import android.text.TextUtils;

import java.io.Serializable;

public class DataSource extends com.valdanor.pdd_av_fundation.pddplayer.g.DataSource implements Serializable {

	public DataSource() {
	}

	public DataSource(String url) {
		setUrl(url);
	}

	@Override
	public boolean equals(Object dsobj) {
		// Equality compares current urls as strings, with two nulls counting as equal. Extras and
		// uri are ignored.
		if (!(dsobj instanceof DataSource)) {
			return false;
		} else {
			return TextUtils.equals(this.getCurrentUrl(), ((DataSource) dsobj).getCurrentUrl());
		}
	}

	@Override
	public int hashCode() {
		// A null or empty url falls back to the superclass hash.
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
}
