/*
 * Settings screen that connects each row of its layout to an action: the app proxy filter, the
 * about page, feedback, an update check, and two image toggles backed by AppPref. The toggle
 * images show their saved value through isSelected, which the shared listeners flip and write
 * back. Closing the screen requests interstitial ads, and each resume logs a page view.
 */
package com.free.vpn.norderel.main

import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import app.ads.InterstitialAdManager
import app.analytics.events.PageEventLogger
import app.log.AppPref
import app.feedback.UpdateRequest
import com.free.vpn.library.base.BaseActivity
import sdk.update.UpdateChecker
import com.free.vpn.library.util.ToastUtils
import com.free.vpn.norderel.R
import com.free.vpn.norderel.main.model.ConnectModel

class SettingActivity : BaseActivity(com.free.fast.swift.vpn.status.R.layout.activity_setting) {

    override fun initViews() {

        setActionBar(com.free.fast.swift.vpn.status.R.string.settings)
        findViewById<FrameLayout>(R.id.btnProxy).setOnClickListener {
            AppProxyActivity.start(this, "settings")
            PageEventLogger.instance.trackPageAction("filter_click", "settings")
        }

        // The saved value must be loaded into isSelected before the listener is attached, because
        // NotificationSwitchListener finds the new value by inverting isSelected.
        findViewById<ImageView>(R.id.imageNotificationSwitch).apply {
            isSelected = AppPref.notificationSwitch
            setOnClickListener(NotificationSwitchListener)
        }

        findViewById<ImageView>(R.id.imageNetworkAlertSwitch).apply {
            isSelected = AppPref.networkAlertSwitch
            setOnClickListener(NetworkAlertSwitchListener)
        }

        findViewById<FrameLayout>(R.id.btnFeedback).setOnClickListener(FeedbackClickListener)

        findViewById<FrameLayout>(R.id.btnCheckForUpdate).setOnClickListener {
            // When UpdateChecker reports an update, the updater is tagged with source "settings"
            // before check() and startUpdate run; otherwise only a toast is shown.
            if (UpdateChecker.isUpdateAvailable(this)) {
                val updater = UpdateChecker.getUpdater()
                updater.request = UpdateRequest().apply { source = "settings" }
                updater.getUpdater().check()
                UpdateChecker.startUpdate(this)
            } else {
                ToastUtils.show(this, "Your version is up-to-date!")
            }
        }

        findViewById<FrameLayout>(R.id.btnAboutUs).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
            PageEventLogger.instance.trackPageAction("about_us_click", "settings")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The in_back_home_interstitial is requested every time; when ConnectModel reports a
        // connected state, the callback variant is also requested, so one close can make both
        // calls.
        InterstitialAdManager.showInterstitial("in_back_home_interstitial")
        if(ConnectModel.getInstance().state.isConnected){
            InterstitialAdManager.showInterstitialWithCallback("in_back_home_interstitial")
        }
    }

    override fun onResume() {
        super.onResume()
        PageEventLogger.instance.trackPageView("settings_page")
    }
}
