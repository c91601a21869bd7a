/*
 * Shows the results of a speed test passed in through intent extras, and offers follow-up actions
 * that depend on whether the connection is up. When connected, the first button requests an
 * interstitial for the "speed_up_offer_reward" slot. If no ad is cached, it first waits for a load
 * result through a registered listener. The second button returns RESULT_OK. When not connected,
 * the only button opens MainActivity with the "connect" action. The ad callback sets
 * needOfferSpeedUp, and onResume consumes it to show a ConnectingDialog that opens MainActivity
 * with the "speedup" action.
 */
package com.free.vpn.norderel.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.free.fast.swift.vpn.status.R
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.norderel.R.id
import com.free.vpn.norderel.main.model.ConnectModel
import com.free.vpn.norderel.main.widget.SkinNativeAdView
import com.norderel.feature.ad.mediator.publish.NativeAdView
import base.util.ClickListenerFactory
import app.ads.InterstitialAdManager
import app.ads.NativeAdManager
import app.analytics.events.SpeedTestEventLogger
import app.connect.dialog.ConnectingDialog
import shared.mediation.ad.sdk.core.api.listener.AdLoadListeners
import shared.mediation.ad.sdk.core.api.listener.OnAdLoadListener

class TestResultActivity : BaseActivity(R.layout.activity_test_result) {

    companion object {
        const val TEST_RESULT_CODE = 1001
        /**
         * Extra keys read by loadResult. Each value is read as a String, except TEST_RESULT_TIME,
         * which is read as a Long that defaults to 0.
         */
        const val TEST_RESULT_PING = "ping"
        const val TEST_RESULT_JITTERS = "jitters"
        const val TEST_RESULT_DOWNLOAD = "dl"
        const val TEST_RESULT_UPLOAD = "ul"
        const val TEST_RESULT_TIME = "time"
    }

    private val connectModel = ConnectModel.getInstance()
    /**
     * Set by the interstitial callback in doSpeedUp and cleared in onResume, so the dialog is
     * offered once per callback.
     */
    private var needOfferSpeedUp = false

    override fun onDestroy() {
        // Drops the listener added by the Speed Up click, so a late load result no longer reaches
        // this screen. The button and spinner are reset to their idle state.
        AdLoadListeners.removeListener("speed_up_offer_reward")
        findViewById<TextView>(id.action1Btn)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(id.loadingPb)?.visibility = View.GONE
        super.onDestroy()
    }

    override fun initViews() {
        setActionBar(R.string.speed_test_result)
        initAdLayout()

        // The button set is chosen once at creation from the connection state. It is not rebuilt
        // if the state changes while this screen is open.
        if (connectModel.state.isConnected) {
            val videoIcon = resources.getDrawable(R.drawable.ic_video, null)
            videoIcon.setBounds(0, 0, videoIcon.minimumWidth, videoIcon.minimumHeight)
            findViewById<TextView>(id.action1Btn).setCompoundDrawables(videoIcon, null, null, null)
            findViewById<TextView>(id.action1Btn).text = "Speed Up Connection"
            findViewById<TextView>(id.action2Btn).text = "Test Again"

            //Speed up ver
            findViewById<FrameLayout>(id.action1Layout).setOnClickListener(
                ClickListenerFactory.create {
                    SpeedTestEventLogger.trackSpeedTest(
                        "st_result_speedup_click",
                        if (ConnectModel.getInstance().state.isDisconnected) "home_unconnect" else "home_connected"
                    )
                    // With a cached ad the flow starts at once. Otherwise the button is swapped
                    // for a spinner until the load listener reports back.
                    if (InterstitialAdManager.hasInterstitialCache("speed_up_offer_reward")) {
                        doSpeedUp()
                    } else {
                        findViewById<TextView>(id.action1Btn).visibility = View.GONE
                        findViewById<ProgressBar>(id.loadingPb).visibility = View.VISIBLE
                        // The listener is added before releaseInterstitial is called. When it
                        // reports, the spinner is swapped back, and doSpeedUp runs only if result
                        // is true.
                        AdLoadListeners.addListener("speed_up_offer_reward", object : OnAdLoadListener {
                            override fun onLoaded(result: Boolean) {
                                findViewById<TextView>(id.action1Btn).visibility = View.VISIBLE
                                findViewById<ProgressBar>(id.loadingPb).visibility = View.GONE
                                if (result) {
                                    doSpeedUp()
                                }
                            }
                        })
                        InterstitialAdManager.releaseInterstitial("speed_up_offer_reward")
                    }
                }
            )
            //Test Again ver
            findViewById<TextView>(id.action2Btn).setOnClickListener {
                SpeedTestEventLogger.trackSpeedTest("st_result_again_click", "")
                // The caller receives RESULT_OK. This screen does not start the new test itself.
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            //Speed Up Network ver
            findViewById<TextView>(id.action1Btn).setCompoundDrawables(null, null, null, null)
            findViewById<TextView>(id.action1Btn).text = "Speed Up Network"
            // Only one action is offered when disconnected, so the second button is hidden.
            findViewById<TextView>(id.action2Btn).visibility = View.GONE
            findViewById<FrameLayout>(id.action1Layout).setOnClickListener {
                Intent(this, MainActivity::class.java).apply {
                    action = "connect"
                }.run {
                    startActivity(this)
                }
                SpeedTestEventLogger.trackSpeedTest(
                    "st_result_speedup_click",
                    if (ConnectModel.getInstance().state.isDisconnected) "home_unconnect" else "home_connected"
                )
            }
        }

        loadResult()
    }

    private fun initAdLayout() {
        NativeAdManager.pickNativeAd(
            "speedtest_result_native",
            { success, newAD ->
                findViewById<SkinNativeAdView>(id.nativeAdView).setupAd(newAD)
                // A false adAction hides the ad view. That is the only path here that hides it.
                findViewById<SkinNativeAdView>(id.nativeAdView).setOnAdActionListener(object : NativeAdView.OnAdActionListener {
                    override fun onAdAction(adAction: Boolean) {
                        if (!adAction) {
                            findViewById<SkinNativeAdView>(id.nativeAdView).visibility = View.GONE
                        }
                    }
                })
                // Visibility is set in a posted runnable, so it takes effect on a later main-loop
                // pass, after setupAd has run.
                findViewById<SkinNativeAdView>(id.nativeAdView).post {
                    findViewById<SkinNativeAdView>(id.nativeAdView).visibility = View.VISIBLE
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        if (needOfferSpeedUp) {
            // Cleared before the dialog is shown, so a later resume, for example after returning
            // from MainActivity, does not show it again.
            needOfferSpeedUp = false
            ConnectingDialog(this) {
                Intent(this, MainActivity::class.java).apply {
                    action = "speedup"
                }.run {
                    startActivity(this)
                }
            }.show()
        }
    }

    private fun doSpeedUp() {
        // Guards the delayed path, since the load listener can call this after the user has left
        // the screen.
        if (isDestroyed || isFinishing) {
            return
        }
        // the speed-up offer is shown on the next resume once the ad has been watched
        InterstitialAdManager.loadInterstitialWithActivity(this, "speed_up_offer_reward") {
            needOfferSpeedUp = true
            // Removing the listener here means a later load for the same slot no longer triggers
            // doSpeedUp from this screen.
            AdLoadListeners.removeListener("speed_up_offer_reward")
        }
    }

    private fun loadResult() {
        val jitters = intent.getStringExtra(TEST_RESULT_JITTERS)
        if (jitters != null) {
            // Each field is written only when its extra is present, so a missing value leaves the
            // layout's default text. For example, jitters "3" becomes "Jitters:3 ms".
            findViewById<TextView>(id.jittersTv).text = "Jitters:${jitters} ms"
        }
        val ping = intent.getStringExtra(TEST_RESULT_PING)
        if (ping != null) {
            findViewById<TextView>(id.pingTv).text = "Ping:${ping} ms"
        }
        val dl = intent.getStringExtra(TEST_RESULT_DOWNLOAD)
        if (dl != null) {
            findViewById<TextView>(id.textDownload).text = "${dl} Mbps"
        }
        val ul = intent.getStringExtra(TEST_RESULT_UPLOAD)
        if (ul != null) {
            findViewById<TextView>(id.textUpload).text = "${ul} Mbps"
        }
        // Missing extras are logged as the text "null", because toString is called on the nullable
        // values. Time falls back to 0.
        SpeedTestEventLogger.trackSpeedTest(
            "st_result_show",
            if (ConnectModel.getInstance().state.isDisconnected) "home_unconnect" else "home_connected",
            Pair("dls", dl.toString()),
            Pair("uls", ul.toString()),
            Pair("ping", ping.toString()),
            Pair("jitters", jitters.toString()),
            Pair("time", "${intent.getLongExtra(TEST_RESULT_TIME, 0)}")
        )
    }
}
