package com.melnodex.tuanzhang.app_flutter.flutter_api

/**
 * Flutter's share targets, sent as the ordinal: 0 friend, 1 timeline (the WeChat scene numbers).
 */
enum class ShareType {
    SHARE_TO_FRIEND,
    SHARE_TO_TIMELINE
}
