/*
 * Crop settings for an upload: mode, ratio and target size, all optional.
 */
package com.melnodex.tuanzhang.entity.upload

data class CropInfo(
        val mode: String?,
        val ratio: Long?,
        val width: Int?,
        val height: Int?
)
