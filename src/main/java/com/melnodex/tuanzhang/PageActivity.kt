/*
 * Hosts one routed fragment. It reads a RouteRequest2 from the "RouterParams" extra, asks Router2
 * for the matching fragment and adds it under a fixed tag. If either step yields nothing, the page
 * closes. The same tag lets a back press go first to that fragment when it is a BaseFragment. If
 * the fragment does not handle it and this is the task's only activity, MainActivity opens instead
 * of the app being left.
 */
package com.melnodex.tuanzhang

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.melnodex.tuanzhang.base.BaseActivity
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base.storage.ActivityUtils
import com.valdanor.logger.Logger2

open class PageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_activity)
        val routeParams = intent.getParcelableExtra<RouteRequest2>("RouterParams")
        // Without a route carrying a non-empty type there is nothing to show, so the page closes.
        if (routeParams == null || TextUtils.isEmpty(routeParams.type)) {
            Logger2.error("PageActivity", "fragmentParams invalid $routeParams")
            finish()
            return
        }
        val fragment = Router2.getFragment(routeParams)
        if (fragment == null) {
            Logger2.error("PageActivity", "createFragment is null")
            finish()
            return
        }
        // After recreation the fragment manager restores the tagged fragment itself, so a new one
        // is added only when none exists, which prevents two copies.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            // The fragment receives all of the activity's extras as its arguments, including
            // RouterParams.
            fragment.arguments = getIntent().getExtras()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment, FRAGMENT_TAG)
                .commit()
        }
        ActivityUtils.init(this)
    }


    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        val mainFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG)
        if (mainFragment is BaseFragment && mainFragment.onBackPressed()) {
            return
        }
        val taskRoot = isTaskRoot
        if (taskRoot) {
            Logger2.info(TAG, "onBackPressedSupport go MainActivity")
            openMainActivity()
        } else {
            Logger2.info(TAG, "onBackPressedSupport super")
            super.onBackPressed()
        }
    }

    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an existing MainActivity in
        // the task; this page then finishes itself.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    override fun getPageName(): String {
        return TAG
    }

    companion object {
        private const val FRAGMENT_TAG = "main_fragment"
        private const val TAG = "PageActivity"
    }
}
