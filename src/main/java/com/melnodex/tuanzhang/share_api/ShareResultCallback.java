/*
 * Callback for share results; onResp receives a BaseResp subtype.
 */
package com.melnodex.tuanzhang.share_api;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface ShareResultCallback<T extends BaseResp> {

  public void onResp(T baseResp);
}
