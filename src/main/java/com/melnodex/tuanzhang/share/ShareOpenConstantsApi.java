/*
 * Share scene ids as the int constants 0, 1 and 2, which ShareOpenConstants inherits.
 */
package com.melnodex.tuanzhang.share;

import com.valdanor.router.ModuleService;

public interface ShareOpenConstantsApi extends ModuleService {
    int WXSceneSession = 0;  // 微信对话

    int WXSceneTimeline = 1;  // 朋友圈

    int WXSceneFavorite = 2;  // 收藏
}
