package com.melnodex.tuanzhang.entity.upload

/**
 * 上传上下文
 */
data class UploadConfigInfo(
        val bucket: String,
        val isSignPrivate: Boolean,
        val isCdnSign: Boolean,
        val videoBucket: String?,
        val isVideoCdnSign: Boolean?
)
