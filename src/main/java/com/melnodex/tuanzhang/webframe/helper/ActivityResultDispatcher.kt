/*
 * Routes activity results to callbacks registered by request code; each callback runs at most once
 * per registration.
 */
package com.melnodex.tuanzhang.webframe.helper

import android.content.Intent

class ActivityResultDispatcher {
    private val callbacks = HashMap<Int, ActivityResultCallback>()
    
    fun register(requestCode: Int, callBack: ActivityResultCallback) {
        // Registering again with the same request code replaces the earlier callback.
        callbacks[requestCode] = callBack
    }
    
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Removing before invoking means a repeated result for this code is ignored, and an
        // unregistered code is silently dropped.
        val callBack = callbacks.remove(requestCode)
        callBack?.onActivityResult(requestCode, resultCode, data)
    }
}
