/*
 * Shows a report after a connection: the combined byte count and elapsed time of the connect
 * result, a native ad card, and a star rating with rate-us and feedback buttons. initModels
 * observes connectResult on ConnectModel and fills the text views whenever a non-null value
 * arrives. initViews sets up the ad, the stars and a delayed page-view log that reads the same
 * result directly. Every rating action is logged as report_rate_click for the usage_report page.
 */
package com.free.vpn.norderel.main

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.free.fast.swift.vpn.status.R
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.norderel.R.id
import com.free.vpn.norderel.main.model.ConnectModel
import com.free.vpn.norderel.main.widget.ExpansionLayout
import com.free.vpn.norderel.main.widget.RateStarView
import com.free.vpn.norderel.main.widget.SkinNativeAdView
import app.ads.NativeAdManager
import app.analytics.events.PageEventLogger
import app.packages.FormatHelper
import app.feedback.FeedbackSender

class LinkReportActivity : BaseActivity(R.layout.ora_activity_link_report) {

    val connectModel = ConnectModel.getInstance()

    override fun initModels() {
        // The activity is the lifecycle owner, and null values are skipped, so the text views keep
        // their layout content until a real result arrives.
        connectModel.connectResult.observe(this, { result ->
            if (result != null) {
                setConnectResult(result)
            }
        })
    }

    override fun initViews() {
        setActionBar(R.string.ora_link_report_title)
        initAdLayout()
        initStarLayout()
        showAdIfNeed()
    }

    //::广告布局
    private fun initAdLayout() {
        val nativeAdView = findViewById<SkinNativeAdView>(id.nativeAdView)

        // The ad callback can arrive while the activity is not in front; launchWhenResumed holds
        // the view work until the activity is resumed.
        NativeAdManager.pickNativeAd("link_report_native") { isEmpty, newAd ->
            lifecycleScope.launchWhenResumed {
                nativeAdView.setupAd(newAd)
                // If the ad view later reports false, the whole ad card is hidden again, even
                // after the posted block below has made it visible.
                nativeAdView.setOnAdActionListener { isShow ->
                    if (!isShow) {
                        val layoutAdCardView = findViewById<CardView>(id.layoutAdCardView)
                        layoutAdCardView.visibility = View.GONE
                    }
                }
                // This is queued on the ad view after setupAd, so it runs once that call returns.
                // The card is shown whether or not the ad is empty, and only !isEmpty is passed to
                // expand.
                nativeAdView.post {
                    val layoutAdCardView = findViewById<CardView>(id.layoutAdCardView)
                    layoutAdCardView.visibility = View.VISIBLE
                    findViewById<ExpansionLayout>(id.layoutAd).expand(!isEmpty)
                }
            }
        }
    }

    private fun initStarLayout() {

        val rateStarView = findViewById<RateStarView>(id.rateStarView)
        // This runs on each rating change. A maximum rating shows the rate-us button and hides
        // feedback, and any lower rating does the reverse. The logged rating is the index plus
        // one, so index 2 logs "3".
        rateStarView.setRateChange {
            if (rateStarView.isMaxRate()) {
                findViewById<TextView>(id.btnRateUs).setText(R.string.ora_rate_us)
                findViewById<TextView>(id.btnRateUs).visibility = View.VISIBLE
                findViewById<TextView>(id.btnFeedback).visibility = View.GONE
            } else {
                findViewById<TextView>(id.btnRateUs).visibility = View.GONE
                findViewById<TextView>(id.btnFeedback).visibility = View.VISIBLE
            }
            PageEventLogger.instance.trackPageAction(
                "report_rate_click",
                "usage_report",
                "ratings" to (rateStarView.getRateIndex() + 1).toString(),
                "rated_action" to "star"
            )
        }

        val btnFeedback = findViewById<TextView>(id.btnFeedback)
        // Plain assignment replaces every other flag on the paint, leaving underline as the only
        // one.
        btnFeedback.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        btnFeedback.setOnClickListener {
            PageEventLogger.instance.trackPageAction(
                "report_rate_click",
                "usage_report",
                "ratings" to (rateStarView.getRateIndex() + 1).toString(),
                "rated_action" to "feedback"
            )
            // A feedback click first logs the current star count, then sends the report with the
            // "linkreport" source, then closes the screen.
            FeedbackSender.ReportLogger.report("linkreport", 5)
            finish()
        }

        val btnRateUs = findViewById<TextView>(id.btnRateUs)
        btnRateUs.setOnClickListener {
            // With the maximum rating this logs a fixed "5" and closes the screen; otherwise it
            // logs "0" and the screen stays open.
            if (rateStarView.isMaxRate()) {
                PageEventLogger.instance.trackPageAction(
                    "report_rate_click",
                    "usage_report",
                    "ratings" to "5",
                    "rated_action" to "thank_you"
                )
                finish()
            } else {
                PageEventLogger.instance.trackPageAction(
                    "report_rate_click",
                    "usage_report",
                    "ratings" to "0",
                    "rated_action" to "rate_us"
                )
            }

        }
    }

    private fun setConnectResult(result: ConnectModel.ConnectResult) {

        log("result: ${result.third} ${result.fourth}")
        //统计数据
        val formatBytes = FormatHelper.INSTANCE.formatBytes(result.third + result.fourth)
        val textData = findViewById<TextView>(id.textData)
        textData.text = formatBytes

        //格式化时间
        val duration = result.time
        val formatTime = FormatHelper.INSTANCE.formatElapsedTime(duration)
        val textDuration = findViewById<TextView>(id.textDuration)
        textDuration.text = formatTime

    }

    // Logs the usage report page view with the last connection result after a short delay.
    private fun showAdIfNeed() {
        // The result is read once, when the delayed block runs, and is not observed. If it is
        // still null, all three fields are logged as empty strings. Otherwise time is divided by
        // 1000, and third and fourth are logged as they are.
        postDelayed(200.toLong()) {
            val connectResult = connectModel.connectResult.value
            if (connectResult == null) {
                PageEventLogger.instance.trackPageView(
                    "usage_report",
                    "duration" to "",
                    "upload_total" to "",
                    "download_total" to ""
                )
            } else {
                PageEventLogger.instance.trackPageView(
                    "usage_report",
                    "duration" to "${connectResult.time / 1000}",
                    "upload_total" to "${connectResult.third}",
                    "download_total" to "${connectResult.fourth}"
                )
            }
        }
    }
}
