/*
 * Hosts runtime permission requests. requestPermissions stores one caller callback and the
 * caller's code, then asks the system under the shared code 42. The result handler folds the
 * per-permission results into one pass flag and one rationale flag, reports them with the caller's
 * code, and then drops the callback.
 */
package com.melnodex.tuanzhang.base.permission

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import com.valdanor.logger.Logger2

class PermissionFragment : Fragment() {

    /**
     * Holds only the latest pending callback; a second request made before the result arrives
     * replaces the first request's callback and code.
     */
    private var callback: OnRequestPermissionResultCallback? = null

    private var requestCode: Int = 0

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PermissionRequestDelegate.PERMISSION_REQUEST_CODE -> {
                // Starting from isNotEmpty makes an empty grant array count as a failure.
                var resultPass = grantResults.isNotEmpty();
                var shouldShowRationale = false;
                for (i in permissions.indices) {
                    val passed = grantResults[i] == PackageManager.PERMISSION_GRANTED
                    val shouldShow = shouldShowRequestPermissionRationale(permissions[i])
                    shouldShowRationale = shouldShowRationale || shouldShow
                    // Pass stays true only if every permission is granted, so one granted and one
                    // denied gives false; rationale becomes true if any permission wants one.
                    resultPass = resultPass and passed;
                }
                Logger2.info(TAG,"requestPermission requestCode=%d result=%s", this.requestCode, resultPass)
                callback?.onRequestPermissionResult(this.requestCode, resultPass, shouldShowRationale)
                // Cleared so that each stored callback fires at most once.
                callback = null
            }
        }
    }


    fun requestPermissions(requestCode: Int, callback: OnRequestPermissionResultCallback, vararg permissions: String) {
        this.callback = callback
        this.requestCode = requestCode
        requestPermissions(permissions, PermissionRequestDelegate.PERMISSION_REQUEST_CODE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG= "PermissionFragment"
    }
}
