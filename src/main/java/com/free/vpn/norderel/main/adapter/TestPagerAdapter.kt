package com.free.vpn.norderel.main.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.free.vpn.norderel.main.NetworkTestFragment
import com.free.vpn.norderel.main.SpeedTestFragment

/**
 * The test screen's two pages: 0 the speed test, 1 the network test.
 */
class TestPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Only the shown page is resumed, so the speed test's auto-start in onResume waits until its
     * page is current.
     */
    override fun getCount() = 2

    override fun getItem(position: Int): Fragment =
        if (position == 0) SpeedTestFragment() else NetworkTestFragment()
}
