/*
 * Lets an activity or a fragment request permissions through a headless PermissionFragment
 * attached to its fragment manager. The activity constructor uses the support manager and the
 * fragment constructor uses the child manager. Every request is forwarded to that one lazily found
 * fragment.
 */
package com.melnodex.tuanzhang.base.permission

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

class PermissionRequestDelegate {

    private lateinit var fragmentManaget: FragmentManager

    constructor(activity: FragmentActivity) {
        this.fragmentManaget = activity.supportFragmentManager
    }

    constructor(fragment: Fragment){
        this.fragmentManaget = fragment.childFragmentManager
    }

    // reuses an attached PermissionFragment, or adds a new one under FRAGMENT_TAG
    private val permissionFragment: PermissionFragment by lazy {
        var fragment = fragmentManaget.findFragmentByTag(FRAGMENT_TAG) as? PermissionFragment
        if (fragment == null) {
            fragment = PermissionFragment()
            // Commits synchronously so the fragment is attached before requestPermissions is
            // called on it; a fragment under this tag that has another type is not reused.
            fragmentManaget.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss()
        }
        fragment
    }


    fun requestPermissions(requestCode: Int,
                           callback: OnRequestPermissionResultCallback, vararg permissions: String) {
        permissionFragment.requestPermissions(requestCode, callback, *permissions)
    }


    companion object {
        private const val FRAGMENT_TAG = "fragment_tag"
        const val PERMISSION_REQUEST_CODE = 42
    }
}
