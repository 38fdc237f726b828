/*
 * Holds remote image and video URL arrays, each empty by default.
 */
package com.melnodex.tuanzhang.jsapi.chooseImage

data class RemoteFilesUrls(
    val imageUrls: Array<String> = arrayOf(),
    val videoUrls: Array<String> = arrayOf()
)
