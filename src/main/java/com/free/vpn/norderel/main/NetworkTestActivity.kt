/*
 * Hosts speed test and network test pages in a pager with two tab buttons, and keeps the tab
 * highlight in step with the current page. While setTestState marks a test as running, tab clicks
 * and back presses are blocked with a toast. A hook set through registerBackPressEvent gets the
 * first chance to handle back presses. Leaving by back requests interstitial ads.
 */
package com.free.vpn.norderel.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.ads.InterstitialAdManager
import com.free.vpn.library.util.ToastUtils
import com.free.fast.swift.vpn.status.R
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.norderel.R as NorderelR
import com.free.vpn.norderel.main.adapter.TestPagerAdapter
import com.free.vpn.norderel.main.model.ConnectModel
import com.free.vpn.norderel.main.widget.ExtendViewPager

class NetworkTestActivity : BaseActivity(R.layout.activity_network_test) {

    companion object {
        const val REQUEST_CODE = 1023
        const val EXTRA_RESULT = "EXTRA_RESULT"
        const val RESULT_FIX = 2
        const val RESULT_DONE = 1
        /**
         * Kept in the companion, so it lasts as long as the process rather than one activity, and
         * stays set until setAutoStartTest changes it.
         */
        private var AUTO_START_TEST: Boolean = false

        fun startForResult(context: Activity) {
            val intent = Intent(context, NetworkTestActivity::class.java)
            context.startActivityForResult(intent, REQUEST_CODE)
        }

        /**
         * Stores the flag before launching, so isAutoStartTest already returns it when the new
         * screen starts; this launch returns no result.
         */
        fun startWithAutoStart(context: Activity, autoStart: Boolean) {
            setAutoStartTest(autoStart)
            val intent = Intent(context, NetworkTestActivity::class.java)
            context.startActivity(intent)
        }

        fun setAutoStartTest(autoStart: Boolean) {
            AUTO_START_TEST = autoStart
        }

        fun isAutoStartTest(): Boolean {
            return AUTO_START_TEST
        }
    }

    private val fragmentPagerAdapter by lazy {
        TestPagerAdapter(supportFragmentManager)
    }
    /**
     * Only setTestState changes this; while it is true, tab clicks and back presses only show a
     * toast.
     */
    private var isInTesting = false
    /**
     * Optional hook checked first on back press; returning true consumes the press.
     */
    private var backPressEvent: (() -> Boolean)? = null

    override fun initViews() {
        findViewById<ImageView>(NorderelR.id.btnBack).setOnClickListener { onBackPressed() }
        initViewPager()
        setActionBar("")
    }

    /**
     * Page 0 highlights the speed test tab; every other position highlights the network test tab,
     * by swapping text colour and underline visibility.
     */
    private fun changeSelectedState(pos: Int) {
        if (pos == 0) {
            findViewById<TextView>(NorderelR.id.speedTestBtn).setTextColor(resources.getColor(R.color.color_test_tab_selected))
            findViewById<View>(NorderelR.id.speedTestLine).visibility = View.VISIBLE

            findViewById<TextView>(NorderelR.id.networkTestBtn).setTextColor(resources.getColor(R.color.color_test_tab_normal))
            findViewById<View>(NorderelR.id.networkTestLine).visibility = View.GONE
        } else {
            findViewById<TextView>(NorderelR.id.speedTestBtn).setTextColor(resources.getColor(R.color.color_test_tab_normal))
            findViewById<View>(NorderelR.id.speedTestLine).visibility = View.GONE

            findViewById<TextView>(NorderelR.id.networkTestBtn).setTextColor(resources.getColor(R.color.color_test_tab_selected))
            findViewById<View>(NorderelR.id.networkTestLine).visibility = View.VISIBLE
        }
    }

    private fun initViewPager() {
        findViewById<ExtendViewPager>(NorderelR.id.viewPager).adapter = fragmentPagerAdapter
        findViewById<ExtendViewPager>(NorderelR.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                changeSelectedState(position)
            }
        })
        // Tab clicks switch pages only when no test is running; otherwise a toast asks the user to
        // wait.
        findViewById<FrameLayout>(NorderelR.id.speedTestLayout).setOnClickListener {
            if (!isInTesting) {
                findViewById<ExtendViewPager>(NorderelR.id.viewPager).currentItem = 0
            } else {
                ToastUtils.show(this, "Testing, please wait and try again later")
            }
        }
        findViewById<FrameLayout>(NorderelR.id.networkTestLayout).setOnClickListener {
            if (!isInTesting) {
                findViewById<ExtendViewPager>(NorderelR.id.viewPager).currentItem = 1
            } else {
                ToastUtils.show(this, "Testing, please wait and try again later")
            }
        }
        // Sets the initial highlight, since adding the listener does not fire onPageSelected for
        // the starting page.
        changeSelectedState(0)
    }

    fun setTestState(testing: Boolean) {
        isInTesting = testing
        // Also passes the opposite of the testing state to the pager's setCanScroll, so pager
        // scrolling follows the testing state.
        findViewById<ExtendViewPager>(NorderelR.id.viewPager).setCanScroll(!testing)
    }

    override fun onBackPressed() {
        // A hook returning true ends handling here; a null hook or a false result falls through.
        if (backPressEvent?.invoke() == true) {
            // 不往下执行
        } else {
            if (!isInTesting) {
                // Default back handling runs first, then the interstitial is requested; if
                // ConnectModel reports a connected state, the same placement is also requested
                // with a callback.
                super.onBackPressed()
                InterstitialAdManager.showInterstitial("in_back_home_interstitial")
                if (ConnectModel.getInstance().state.isConnected) {
                    InterstitialAdManager.showInterstitialWithCallback("in_back_home_interstitial")
                }
            } else {
                ToastUtils.show(this, "Testing, please wait and try again later")
            }
        }
    }

    /**
     * Only one hook is kept: a new one replaces the old one, and null removes it.
     */
    fun registerBackPressEvent(backPressListener: (() -> Boolean)?) {
        this.backPressEvent = backPressListener
    }
}
