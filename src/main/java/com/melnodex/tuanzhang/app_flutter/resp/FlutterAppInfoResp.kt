/*
 * Holds the environment flag, user agent and access token returned to Flutter.
 */
package com.melnodex.tuanzhang.app_flutter.resp

class FlutterAppInfoResp(
    val isTest: Boolean,
    val userAgent: String,
    val accessToken: String,
)
