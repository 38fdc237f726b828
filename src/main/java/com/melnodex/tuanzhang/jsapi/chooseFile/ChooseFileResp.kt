/*
 * Carries a chosen file's error type plus its optional download URL, name and size.
 */
package com.melnodex.tuanzhang.jsapi.chooseFile

data class ChooseFileResp(
    val errorType: Int,
    val downloadUrl: String?,
    val fileName: String?,
    val fileSize: Long?
) {

}
