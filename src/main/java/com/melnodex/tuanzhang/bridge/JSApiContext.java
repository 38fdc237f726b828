/*
 * Plain holder of the web host, page fragment and boolean callback that JSApiService shares with
 * every handler it runs. Nothing is validated, and a null web host makes JSApiBase.evaluateJS drop
 * its reply.
 */
package com.melnodex.tuanzhang.bridge;

import com.melnodex.tuanzhang.callback.StringCallback;
import com.melnodex.tuanzhang.webframe.WebPageFragment;

public class JSApiContext {
  private StringCallback webHost;

  private WebPageFragment fragment;

  private BooleanCallback callback;

  public StringCallback getWebHost() {
    return webHost;
  }

  public void setWebHost(StringCallback webHost) {
    this.webHost = webHost;
  }

  public WebPageFragment getFragment() {
    return fragment;
  }

  public void setFragment(WebPageFragment fragment) {
    this.fragment = fragment;
  }

  public BooleanCallback getCallback() {
    return callback;
  }

  public void setCallback(BooleanCallback callback) {
    this.callback = callback;
  }
}
