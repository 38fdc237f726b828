package com.melnodex.tuanzhang.app_flutter.flutter_api

/**
 * What a share to a friend carries, sent by Flutter as the ordinal.
 */
enum class ShareFriendType {
    SHARE_FRIEND_TYPE_COUPON,
    SHARE_FRIEND_TYPE_GROUPS,
    SHARE_FRIEND_TYPE_QRCODE
}
