/*
 * Creates one HomeChildFragment per category and passes it the page position, the category and the
 * shared CPS sign as arguments. Only the page currently shown is resumed. Pages out of view can
 * have their fragments destroyed, with their state saved.
 */
package com.melnodex.tuanzhang.app_home

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.melnodex.tuanzhang.app_home.entity.HomeOpt
import com.melnodex.tuanzhang.base.cpssign.entity.CpsSign

class HomeTabPagerAdapter(fm: FragmentManager, private val optList: List<HomeOpt>, private val cpsSign: CpsSign) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        return optList.size
    }

    override fun getItem(position: Int): Fragment {
        return Bundle().let {
            it.putInt("tab_index", position)
            // HomeOpt and CpsSign are stored with putParcelable, so both must implement
            // Parcelable.
            it.putParcelable("opt_info", optList[position])
            it.putParcelable("cps_sign", cpsSign)
            HomeChildFragment().apply {
                arguments = it
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return optList[position].optName
    }
}
