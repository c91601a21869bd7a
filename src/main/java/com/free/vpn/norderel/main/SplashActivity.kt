/*
 * Launch and return-to-app screen that plays logo animations and a progress bar, then either takes
 * a new user through a consent guide or waits a configured delay, requests an interstitial and
 * moves on. A first launch goes to MainActivity once InitHelper reports neither 0 nor -1; a launch
 * that carries the "data" extra, as made by launchSplash, only closes itself again. Companion
 * state is shared across instances: lastShowAdSplash is stamped in initViews and throttles
 * canShowSplashAd, canLaunchSplash is a one-shot gate set from outside and cleared by
 * launchSplash, and hasInit records that one delayed pass has finished.
 */
package com.free.vpn.norderel.main

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.text.Html
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.ads.InterstitialAdManager
import app.analytics.events.GenericEventLogger
import app.analytics.events.PageEventLogger
import app.analytics.events.VpnTestEventLogger
import app.common.InitHelper
import app.log.AppPref
import app.packages.AppBaseConfig
import app.packages.AutoConnectConfig
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.library.util.AppUtils
import com.free.vpn.library.util.ToastUtils
import com.free.vpn.norderel.R
import com.free.vpn.norderel.VpnApplication
import com.free.vpn.norderel.main.model.ConnectModel
import com.google.android.gms.ads.AdActivity
import com.opensource.svgaplayer.SVGAImageView
import com.norderel.feature.ad.admob.adapter.activity.FullAdActivity

class SplashActivity : BaseActivity(com.free.fast.swift.vpn.status.R.layout.activity_splash) {

    companion object {
        /**
         * Time of the latest splash start, in epoch milliseconds, compared against in
         * canShowSplashAd.
         */
        private var lastShowAdSplash = 0L
        var hasInit = false
        /**
         * One-shot permission for launchSplash: it stays false until setCanLaunchSplash(true) and
         * is reset on the next launch attempt, whether or not the splash is then shown.
         */
        private var canLaunchSplash = false

        fun shouldSkipSplash(activity: Activity): Boolean {
            return false
        }

        /**
         * Joins the hashCode of each signing signature of this package, one per line, and writes
         * the result to the error log; turnToMain calls it and ignores the returned string.
         */
        private fun signatureHashes(): String {
            val builder = StringBuilder()
            val packageManager =
                VpnApplication.getInstance().packageManager
            val signatures = packageManager.getPackageInfo(
                VpnApplication.getInstance().packageName,
                PackageManager.GET_SIGNATURES
            ).signatures
            for (sig in signatures) {
                builder.append(sig.hashCode())
                builder.append("\n")
            }
            Log.e("VPN", builder.toString())
            return builder.toString()
        }

        /**
         * Returns without effect unless the gate is open or ignoreCanLaunch is true; the gate
         * closes before the ad check, so a rejected attempt still uses it up.
         */
        fun launchSplash(activity: Activity, ignoreCanLaunch: Boolean = false) {
            if (!canLaunchSplash && !ignoreCanLaunch) {
                return
            }
            canLaunchSplash = false
            if (canShowSplashAd(activity)) {
                val intent =
                    Intent(VpnApplication.getInstance(), SplashActivity::class.java)
                // The "data" extra marks a return-to-app launch; initView checks only that the
                // extra exists, not its value, and then finishes instead of opening MainActivity.
                intent.putExtra("data", "back_to_home")
                activity.startActivity(intent)
            }
        }

        fun setCanLaunchSplash(canLaunchSplash: Boolean) {
            SplashActivity.canLaunchSplash = canLaunchSplash
        }

        /**
         * Refuses when the current activity is this splash, an ad screen or a quality dialog, then
         * limits by elapsed time.
         */
        fun canShowSplashAd(activity: Activity): Boolean {
            if (activity is SplashActivity || activity is AdActivity || activity is FullAdActivity
                || activity is VpnQualityDialogActivity
                || activity is VpnQualityOnePixDialogActivity) {
                return false
            }
            val systemTimeMillis = System.currentTimeMillis()
            // The interval is 2000 ms unless splashPageBackToHomeTime is above 1000, and one more
            // second is added: with a setting of 3000, the splash is allowed only after more than
            // 4000 ms since lastShowAdSplash; with 800 the limit is 3000 ms.
            var ad_interval: Long = 2000
            if (AppBaseConfig.INSTANCE.splashPageBackToHomeTime > 1000) {
                ad_interval = AppBaseConfig.INSTANCE.splashPageBackToHomeTime.toLong()
            }
            return systemTimeMillis - lastShowAdSplash > ad_interval + 1000
        }
    }

    /**
     * Set from whether the "data" extra is present; it chooses between finishing and turnToMain,
     * and blocks the back button.
     */
    private var backToHome = false
    private var hasPlayAnim = false
    /**
     * Splash wait in milliseconds, also used as the length of the progress bar animation.
     */
    private var delay: Int = 2000
    private fun initView() {
        backToHome = intent.hasExtra("data")
        var splashDelay = 2000
        // Errors from reading the config are swallowed, leaving the 2000 ms default.
        try {
            splashDelay = if (backToHome) AppBaseConfig.INSTANCE.splashPageBackToHomeTime else AppBaseConfig.INSTANCE.splashPageTime
        } catch (ignored: Throwable) {
        }

        delay = splashDelay
        // Configured values under 1000 are raised to 1000, so a setting of 500 still waits one
        // second.
        if (delay < 1000) {
            delay = 1000
        }

        (this@SplashActivity).postDelayed(delay.toLong()) {
            log("finish splash")
            // On later passes, when the application's foregroundCount is above 1, the splash
            // finishes with no ad and no navigation.
            if (hasInit && VpnApplication.getInstance().foregroundCount > 1) {
                log("getForegroundCount more than 1, finish")
                finish()
                return@postDelayed
            }
            // The ad request comes before finish() or turnToMain in every pass that gets this far.
            showAd()

            if (backToHome) {
                finish()
            } else {
                turnToMain()
            }
            // hasInit is set only after a pass completes, so the foreground check never applies to
            // the first splash.
            hasInit = true
        }
    }

    private fun showAd() {
        PageEventLogger.instance.trackPageAction("back_app_trigger", "")
        InterstitialAdManager.showInterstitial("back_app_interstitial")
        // The callback variant is requested as well, only when InitHelper reports status 1 and
        // ConnectModel's state is connected.
        if (InitHelper.getVpnStatus() == 1 && ConnectModel.getInstance().state.isConnected) {
            InterstitialAdManager.showInterstitialWithCallback("back_app_interstitial")//连接上VPN
        }
    }


    private fun turnToMain(autoConnect: Boolean = false) {
        // While InitHelper reports 0, the screen shows a message and registers a callback that, on
        // success, calls turnToMain again with the same autoConnect flag and, on failure, shows a
        // toast and finishes.
        if (InitHelper.getVpnStatus() == 0) {
            val progressTips = findViewById<TextView>(R.id.progressTips)
            progressTips.text = "Vpn Initializing... "
            VpnTestEventLogger.instance.trackVpnTestPoint("vpn_init_process", "state" to "initializing")

            InitHelper.setVpnCallback { success: Boolean ->
                if (success) {
                    VpnTestEventLogger.instance.trackVpnTestPoint("vpn_init_process", "state" to "success")
                    turnToMain(autoConnect)
                } else {
                    VpnTestEventLogger.instance.trackVpnTestPoint("vpn_init_process", "state" to "fail")
                    ToastUtils.show(this@SplashActivity, "Vpn init error, please reopen the app and try again")
                    finish()
                }
            }
        } else if (InitHelper.getVpnStatus() == -1) {
            VpnTestEventLogger.instance.trackVpnTestPoint("vpn_init_process", "state" to "init_error")
            ToastUtils.show(this, "Vpn init error, please reopen the app and try again")
            finish()
        } else {
            // Any other status goes on: the signature hashes are logged, then MainActivity is
            // opened, with action "connect" when autoConnect is true.
            signatureHashes()
            // Under the package name com.vpn.test, MainActivity opens only if one specific other
            // package is installed with versionCode above 100; otherwise a toast is shown and no
            // screen opens.
            if (packageName == "com.vpn.test") {
                if (AppUtils.isInstalled(this, "com.flatin.vpnenter")
                    && AppUtils.versionCode(this, "com.flatin.vpnenter") > 100
                ) {
                    val mainActivityIntent = Intent(this@SplashActivity, MainActivity::class.java)
                    if (autoConnect) {
                        mainActivityIntent.action = ("connect")
                    }
                    startActivity(mainActivityIntent)
                } else {
                    ToastUtils.show(this, "Sorry, you do not have permission to use this app")
                }
            } else {
                val mainActivityIntent = Intent(this@SplashActivity, MainActivity::class.java)
                if (autoConnect) {
                    mainActivityIntent.action = ("connect")
                }
                startActivity(mainActivityIntent)
            }
            // The splash finishes in every branch of this path, including the refused case.
            finish()
        }
    }

    override fun initViews() {
        // Stamped on each creation so that canShowSplashAd measures its interval from this splash.
        lastShowAdSplash = System.currentTimeMillis()

        // translucent status bar
        this@SplashActivity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The block waits until the activity is resumed; connecting is allowed first, then the
        // layout branches on the new-user flag.
        lifecycleScope.launchWhenResumed {
            AutoConnectConfig.INSTANCE.setConnectAllowed(true)


            // A new user goes on from the guide's Enter button; everyone else after the splash delay.
            if (AppPref.needShowNewUserGuide) {
                val newUserLayout = findViewById<View>(R.id.newUserLayout) as ConstraintLayout
                initNewUserView()

                GenericEventLogger.instance.track("auto_connect", "act" to "wel_page_show")
            } else {
                val newUserLayout = findViewById<View>(R.id.newUserLayout) as ConstraintLayout
                // The guide is hidden and the delayed flow starts.
                newUserLayout.visibility = View.GONE
                initView()
            }
        }
    }


    override fun onBackPressed() {
        // On a return-to-app splash the back press is swallowed, so the screen cannot be closed
        // early; the guide-back event is still logged while the guide flag is set.
        if (!backToHome) {
            super.onBackPressed()
        }
        if (AppPref.needShowNewUserGuide) {
            GenericEventLogger.instance.track("auto_connect", "act" to "wel_page_back")
        }

    }

    override fun onDestroy() {
        // Both SVGA views are stopped before the base class tears the activity down.
        findViewById<SVGAImageView>(R.id.logoSVGA).stopAnimation(true)
        findViewById<SVGAImageView>(R.id.nameSVGA).stopAnimation(true)
        super.onDestroy()

        // The flag is still true here only if the guide was left without pressing Enter, which
        // clears it.
        if (AppPref.needShowNewUserGuide) {
            GenericEventLogger.instance.track("auto_connect", "act" to "wel_page_home")
        }

    }

    override fun onResume() {
        super.onResume()
        // A failure in analytics must not break the resume.
        try {
            PageEventLogger.instance.trackPageView("flash")
        } catch (ignored: Throwable) {
        }

        // The animation starts 400 ms after a resume that finds hasPlayAnim false.
        if (!hasPlayAnim) {
            postDelayed(400) {
                playAnim()
            }
        }
    }

    private fun playAnim() {
        hasPlayAnim = true
        findViewById<SVGAImageView>(R.id.logoSVGA).startAnimation()
        // The name animation starts 800 ms after the logo animation, about 1200 ms after the
        // resume.
        postDelayed(800) {
            findViewById<SVGAImageView>(R.id.nameSVGA).startAnimation()
        }

        // Progress runs from 0 to 100 over the current delay; with the default 2000 ms it reaches
        // about 50 after one second.
        ValueAnimator.ofInt(0, 100).apply {
            duration = delay.toLong()
            addUpdateListener {
                findViewById<ProgressBar>(R.id.progressBar).progress = (it.animatedValue as Int)
            }
            start()
        }
    }

    private fun initNewUserView() {
        // The auto-connect checkbox starts checked, so Enter connects by default.
        findViewById<ImageView>(R.id.selectedIv).isSelected = true

        findViewById<TextView>(R.id.privatePolicyTv).text =
            Html.fromHtml("By proceeding,you agree with our <font color=\"#6EEAFF\"> Private policy</font> & <font color=\"#6EEAFF\"> Terms of Service</font>")
        // Each tap flips the checkbox and relabels the Enter button between "Enter & Connect" and
        // "Enter".
        findViewById<LinearLayout>(R.id.selectedLayout).setOnClickListener {

            findViewById<ImageView>(R.id.selectedIv).isSelected =
                !findViewById<ImageView>(R.id.selectedIv).isSelected
            findViewById<TextView>(R.id.enterTv).text =
                if (findViewById<ImageView>(R.id.selectedIv).isSelected) "Enter & Connect" else "Enter"

        }
        findViewById<TextView>(R.id.privatePolicyTv).setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
            PageEventLogger.instance.trackPageAction("privacy_policy_click", "about_us")
        }
        findViewById<TextView>(R.id.enterTv).setOnClickListener {
            // The guide flag is cleared so the guide is not shown again, and the checkbox state
            // becomes turnToMain's autoConnect flag; this path skips the splash delay and the ad.
            AppPref.needShowNewUserGuide = false
            turnToMain(findViewById<ImageView>(R.id.selectedIv).isSelected)

            GenericEventLogger.instance.track(
                "auto_connect",
                "act" to "wel_page_enter_click",
                "status" to (if (findViewById<ImageView>(R.id.selectedIv).isSelected) "auto" else "not_auto")
            )
        }
    }

}
