/*
 * Sets the source type to 1 each time a URL is set, including through the constructor.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.data;

public class UrlDataSource extends DataSource {

	public UrlDataSource(String url) {
		super(url);
	}

	@Override
	public void setUrl(String url) {
		super.setUrl(url);
		sourceType = 1;
	}
}
