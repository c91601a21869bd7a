/*
 * Shows the About screen with a privacy-policy link and a hidden developer panel. A run of quick
 * taps on a hidden view opens a password dialog. Its result either only reveals the panel or also
 * turns developer mode on and saves it in AppPref, and initViews reads that flag on each launch to
 * decide whether the panel starts visible. handleDebugEvent fills the bucket and country fields
 * from saved developer values, falling back to the remote config map. It then wires buttons that
 * push a new network config, change extra request params, refresh ad and mediation config, and
 * open a config copy dialog.
 */
package com.free.vpn.norderel.main

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import com.free.vpn.library.base.BaseActivity
import com.free.vpn.norderel.R
import com.norderel.feature.network.publish.config.AppNetConfig

import base.app.common.core.util.DeveloperModeHelper
import app.common.CommonParams
import app.feedback.LogErrorReporter
import base.app.common.shared.ui.dialog.ConfigCopyDialog
import app.connect.dialog.PasswordDialog
import app.analytics.events.PageEventLogger
import app.log.AppPref
import base.app.common.shared.data.ChannelInfo
import base.app.common.shared.data.Logger
import app.log2.VpnManager
import base.feature.service.ad.engine.mediation.MediationAdManager
import base.feature.service.ad.engine.api.AdManager
import base.feature.service.config.RemoteConfig
import ads.network.NetConfigManager
import ads.remoteconfig.AdConfigRegistry
import app.sdk.kit.stats.proxy.ServiceLocator
import com.free.vpn.library.util.ToastUtils

import java.math.BigDecimal

class AboutActivity : BaseActivity(com.free.fast.swift.vpn.status.R.layout.activity_about) {

    /**
     * Counts taps that each come less than one second after the previous tap; any slower tap
     * resets the count to 0. The first tap only sets the baseline, so nine quick follow-ups (the
     * tenth tap) reach the threshold. Because the count is not reset when the dialog opens, every
     * further quick tap shows it again.
     */
    inner class EntryPointClickListener : View.OnClickListener {
        private var lastClickTime: Long = 0
        private var clickCount = 0

        override fun onClick(v: View?) {
            if (System.currentTimeMillis() - lastClickTime < 1000) {
                clickCount++
                if (clickCount >= 9) {
                    // The dialog reports 0 to reveal the panel for this screen only, or 1 to
                    // enable developer mode persistently; any other code does nothing.
                    PasswordDialog(this@AboutActivity) {
                        when (it) {
                            //setup
                            0 -> setupDebugView(true)
                            //开启
                            1 -> openDebugMode()
                            else -> Unit
                        }
                    }.show()
                }
            } else {
                clickCount = 0
            }
            // Updated after every tap, so the one-second window is measured between consecutive
            // taps, not from the start of the run.
            lastClickTime = System.currentTimeMillis()
        }

    }

    override fun initViews() {
        setActionBar(com.free.fast.swift.vpn.status.R.string.about_us)
        //展示隐私策略
        findViewById<TextView>(R.id.tvPrivacy).setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
            PageEventLogger.instance.trackPageAction("privacy_policy_click", "about_us")
        }

        //使能developer
        findViewById<View>(R.id.viewDeveloper).setOnClickListener(EntryPointClickListener())

        // Only the persisted flag is read here. Choice 0 from the dialog is never saved, so its
        // effect lasts only until the activity is recreated.
        if (AppPref.developerMode) {
            setupDebugView(true)
        } else {
            setupDebugView(false)
        }
        handleDebugEvent()
    }

    /**
     * With true, it fills the version, channel and SDK text, wires the report button and shows the
     * panel. With false, it replaces the version text and hides the panel; listeners set earlier
     * stay attached.
     */
    private fun setupDebugView(setup: Boolean) {
        if (setup) {
            val channel = ChannelInfo.getChannel()
            findViewById<TextView>(R.id.tvVersion).text =
                "Version:1.1.14.073(Debug) channel:$channel"
            findViewById<TextView>(R.id.sdkVersion).text =
                "Sdk: ${VpnManager.apiGetVersionName()} code: ${VpnManager.apiGetVersionCode()}"

            findViewById<Button>(R.id.btnReport).setOnClickListener {
                Logger.report(1)
                toast("report java")
            }
            // Returning true consumes the long press, so the plain click report does not also
            // fire.
            findViewById<Button>(R.id.btnReport).setOnLongClickListener {

                Logger.report(0)
                toast("report anr")

                true
            }

            findViewById<ScrollView>(R.id.debugLayout).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvVersion).text = "Version:1"
            findViewById<ScrollView>(R.id.debugLayout).visibility = View.GONE
        }
    }

    /**
     * Refreshes the UI first, then enables the helper, then saves the flag that initViews checks
     * on the next launch.
     */
    private fun openDebugMode() {
        setupDebugView(true)
        DeveloperModeHelper.enable()
        AppPref.developerMode = true
        ToastUtils.show(this, "already in developer mode")
    }


    /**
     * Runs on every launch whether or not developer mode is on, so the fields and buttons are
     * wired even while the panel is hidden.
     */
    private fun handleDebugEvent() {
        val configMap = RemoteConfig.getConfigMap()

        //bucketid调试
        findViewById<EditText>(R.id.bucketEt).setText(
            if (AppPref.developerBucket.isEmpty()) {
                // A saved developer bucket wins; otherwise the remote "bucket" entry is used, or
                // an empty field when it is absent.
                configMap["bucket"] ?: ""
            } else {
                AppPref.developerBucket
            }
        )
        findViewById<Button>(R.id.bucketBtn).setOnClickListener {
            val bucketInput = findViewById<EditText>(R.id.bucketEt)
            val bucket = bucketInput.text.toString()
            // Empty input is allowed and means restore the default. Non-empty input must parse as
            // an Int, so "12a" is rejected before any config or pref changes.
            if (bucket.isNotEmpty() && bucket.toIntOrNull() == null) {
                ToastUtils.show(this, "Bucket must be a number")
                return@setOnClickListener
            }
            // Both branches build the same config with the same name, crash reporter and param
            // provider; only the non-empty case adds the debug bucket id.
            val config = if (bucket.isEmpty()) {
                ToastUtils.show(this, "Restore Bucket to default")
                AppNetConfig.Builder("norderel")
                    .configCrashReporter(LogErrorReporter())
                    .configParamProvider(CommonParams())
                    .build()
            } else {
                ToastUtils.show(this, "Alter Bucket to $bucket")
                AppNetConfig.Builder("norderel")
                    .debugBucketID(Integer.parseInt(bucket))
                    .configCrashReporter(LogErrorReporter())
                    .configParamProvider(CommonParams())
                    .build()
            }
            // The config is applied only if a NetConfigManager is registered, but the bucket is
            // saved to AppPref in either case.
            ServiceLocator.get(NetConfigManager::class.java)?.setConfig(config)
            AppPref.developerBucket = bucket
        }

        //country调试
        findViewById<EditText>(R.id.countryEt).setText(
            if (AppPref.developerCountry.isEmpty()) {
                configMap["cou"] ?: ""
            } else {
                AppPref.developerCountry
            }
        )

        findViewById<Button>(R.id.countryBtn).setOnClickListener {
            val countryInput = findViewById<EditText>(R.id.countryEt)
            val country = countryInput.text.toString()
            // An empty country removes the "cou" extra param. Saving the empty string also means
            // the next visit falls back to the config map's "cou" value.
            if (country.isEmpty()) {
                ToastUtils.show(this, "Restore Country to default")
                CommonParams.getInstance().removeExtraParam("cou")
            } else {
                ToastUtils.show(this, "Alter Country to $country")
                CommonParams.getInstance().putExtraParam("cou", country)
            }
            AppPref.developerCountry = country
        }

        //appconfig调试
        findViewById<Button>(R.id.appconfigBtn).setOnClickListener {
            AdConfigRegistry.refresh()
            ToastUtils.show(this, "Update AppConfig")
        }

        //更新mediation配置
        val ispAdManager = ServiceLocator.get(AdManager::class.java)
        // The ad manager is looked up once when the panel is wired. The click checks its type each
        // time, and only a MediationAdManager gets updateConfig.
        findViewById<Button>(R.id.mediationBtn).setOnClickListener {
            if (ispAdManager is MediationAdManager) {
                ispAdManager.updateConfig()
                ToastUtils.show(this, " Update MediationConfig")
            } else {
                ToastUtils.show(this, " Updating MediationConfig Error")
            }
        }


        if (ispAdManager is MediationAdManager) {
            // The version is converted to Double and then to BigDecimal, so a whole value prints
            // as "3" instead of Double's "3.0".
            findViewById<TextView>(R.id.mediationVersion).text =
                "Mediation cver:${BigDecimal(ispAdManager.configVersioncode.toDouble())}"
        }

        findViewById<Button>(R.id.configCopyBtn).setOnClickListener {
            //config复制
            ConfigCopyDialog(this).show()

        }

    }

}
