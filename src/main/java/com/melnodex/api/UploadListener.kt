/*
 * Reports an upload's outcome: a URL on success, or a status code and an optional message on
 * failure.
 */
package com.melnodex.api

interface UploadListener {
    fun onUploadSuccess(url: String)
    fun onUploadFailed(statusCode: Int, message: String?)
}
