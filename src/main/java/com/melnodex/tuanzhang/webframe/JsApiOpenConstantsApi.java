/*
 * Declares string keys for goods, share and group parameters on a router module-service interface,
 * so implementers inherit them as constants.
 */
package com.melnodex.tuanzhang.webframe;

import com.valdanor.router.ModuleService;

public interface JsApiOpenConstantsApi extends ModuleService {
    public static final String GOODS_ID = "goodsId";
    public static final String SHARE_EXT = "shareExt";
    public static final String SHARE_GUIDE = "shareGuide";
    public static final String DUO_GROUP_ID = "duoGroupId";
}
