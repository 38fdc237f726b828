/*
 * Defines the callback that receives an activity result for a request code.
 */
package com.melnodex.tuanzhang.webframe.helper

import android.content.Intent

interface ActivityResultCallback {
    fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?)
}
