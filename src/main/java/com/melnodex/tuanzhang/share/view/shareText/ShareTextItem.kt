/*
 * Holds one share text with its share URL and optional red link.
 */
package com.melnodex.tuanzhang.share.view.shareText

import com.melnodex.tuanzhang.share.bean.TextMaterial

class ShareTextItem(val shareText: TextMaterial, val shareUrl: String) {
    var redLink: String? = null
}
