/*
 * Declares a listener that receives the requested permissions together with their parallel grant
 * results.
 */
package com.melnodex.tuanzhang.base.permission

interface PermissionCallback {
    fun onPermissionResult(permissions: Array<out String>,
                           grantResults: IntArray)
}
