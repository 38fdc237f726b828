/*
 * Result payload serialized to JSON for the video recording callback.
 */
package com.melnodex.tuanzhang.jsapi.videoRecording

data class VideoRecordResp(val downloadUrl: String? = null, val errorType: Int? = null)
