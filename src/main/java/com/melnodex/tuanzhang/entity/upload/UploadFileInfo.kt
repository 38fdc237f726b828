package com.melnodex.tuanzhang.entity.upload

/**
 * 文件信息
 */
data class UploadFileInfo(
        val filePath: String,
        val fileSize: Long,
        val fileType: String
)
