/*
 * Shows the privacy policy in a WebView with a thin bar along the top that tracks load progress.
 * initViews sets the title and turns on JavaScript, wide-viewport fitting and pinch zoom without
 * on-screen zoom buttons. It then attaches PrivacyPageClient and a chrome client that resizes the
 * bar before loading the page. onDestroy destroys the WebView before the base teardown runs.
 */
package com.free.vpn.norderel.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import app.shared.common.base.log.logError
import app.shared.common.feature.helper.ScreenUtils
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R

class PrivacyActivity : BaseActivity(com.free.fast.swift.vpn.status.R.layout.activity_privacy) {

    /**
     * JavaScript is turned on below, so the lint warning about it is suppressed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews() {
        setActionBar("Private Policy")

        findViewById<WebView>(R.id.wbPrivacy).run {
            settings.run {
                javaScriptEnabled = true
                //自适应屏幕的代码
                useWideViewPort = true
                loadWithOverviewMode = true
                //可以缩放
                setSupportZoom(true)
                builtInZoomControls = true
                //隐藏 +- 图标
                displayZoomControls = false;
            }
            webViewClient = PrivacyPageClient()
            // Read once and reused for every progress update; for example, 1080 px at 40% gives
            // 1080 * 40 / 100 = 432 px of bar.
            val screenWidth = ScreenUtils.screenWidth(this@PrivacyActivity)
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    this@PrivacyActivity.findViewById<LinearLayout>(R.id.lyWebProgress).run {
                        // Assigning layoutParams back, not only mutating them, makes the view lay
                        // out again at the new width.
                        layoutParams = layoutParams.apply {
                            width = screenWidth * newProgress / 100
                        }
                    }

                    // The bar disappears at 100 and shows again if a later load reports less.
                    if (newProgress == 100) {
                        this@PrivacyActivity.findViewById<LinearLayout>(R.id.lyWebProgress).visibility = View.GONE
                    } else {
                        this@PrivacyActivity.findViewById<LinearLayout>(R.id.lyWebProgress).visibility = View.VISIBLE
                    }
                }
            }
            loadUrl("https://policy-site.example/privacy")
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Any Throwable from the base setup is logged and swallowed rather than ending the
        // activity.
        try {
            super.onCreate(savedInstanceState)
        } catch (e: Throwable) {
            logError("onCreate error", e)
        }
    }

    override fun onDestroy() {

        try {
            // The WebView is destroyed before super.onDestroy; a failure is only logged, so the
            // base teardown still runs.
            findViewById<WebView>(R.id.wbPrivacy).destroy()

        } catch (e: Throwable) {
            log(e)
        }
        super.onDestroy()

    }
}
