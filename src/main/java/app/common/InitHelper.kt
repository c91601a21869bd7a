/*
 * Starts the app's services in a fixed order at launch, with the later steps running on the main
 * thread. `init` sets up the network config, queues the activation and crash-reporter setup in a
 * main-thread coroutine, and registers remote config. When `onActivation` is true it then calls
 * `initAfterActivation`, which fans out into scheduled tasks and delayed actions. Ads lead to a
 * banner preload, feedback setup runs after 1000 ms, and the VPN SDK start leads to loading app
 * infos. `vpnStatus` and `vpnCallback` pass the VPN SDK result to callers, and `trackStep` reports
 * each finished step.
 */
package app.common

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.free.vpn.norderel.VpnApplication
import com.free.vpn.norderel.VpnAppService
import com.free.vpn.norderel.main.SpeedTestFragment
import com.free.vpn.norderel.main.model.AppProxyModel
import com.norderel.feature.feedback.FeedbackFeature
import com.norderel.feature.feedback.network.FeedbackNetworkManager
import com.norderel.feature.network.publish.config.AppNetConfig
import ads.facebook.interstitial.FacebookInterstitialLoader
import ads.network.NetConfigManager
import ads.remoteconfig.AdConfigRegistry
import ads.remoteconfig.builder.AdConfigBuilder
import app.sdk.kit.stats.proxy.ServiceLocator
import app.ads.InterstitialAdManager
import app.ads.NativeAdManager
import app.analytics.events.InitReport
import app.feedback.AppContextProvider
import app.feedback.FeedbackNavigator
import app.feedback.LogErrorReporter
import app.log.AppActivation
import app.log.AppPref
import app.log.DirectoryHelper
import app.log.Logger
import app.packages.ConnectConfig
import app.turntable.TurntableFeature
import app.common.CommonParams
import common.env.CommonEnv
import common.env.task.TaskScheduler
import app.log2.ConfigBuilder
import app.log2.VpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sdk.turntable.Turntable

object InitHelper: app.log2.Logger {

    /**
     * Actions passed to `postDelayed` run on the main thread, whichever thread queued them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stays 0 until `initVpnSdk` finishes, then becomes 1 on success or -1 if setup threw.
     */
    private var vpnStatus = 0
    /**
     * Invoked once, at the end of each `initVpnSdk` call. A callback set after that call is not
     * told the earlier result, so callers should also check `getVpnStatus`.
     */
    private var vpnCallback: ((Boolean)->Unit)? = null

    private val apiBaseUrl = "https://api.backend.example"
    private val feedbackBaseUrl = "https://api.backend.example"
    private val uploadPath = "/sapi/media/mw/upload_tmp"
    private val feedbackPath = "/api/feedback/feedback/add_feedback"
    private val configPath = "/api/appconfig/config/get"

    fun getVpnStatus() = vpnStatus

    fun getApiBaseUrl(): String{
        return apiBaseUrl
    }

    fun setVpnCallback(cb: (Boolean)->Unit){
        vpnCallback = cb
    }

    override val TAG: String
        get() = "init-helper"

    /**
     * The coroutine body is dispatched to the main thread rather than run inline. On a main-thread
     * call, remote config registration and `initAfterActivation` below run before activation and
     * crash-reporter setup.
     */
    fun init(onActivation: Boolean) {
        InitReport.instance.init()
        try {
            initNetConfig()
            GlobalScope.launch(Dispatchers.Main) {
                AppActivation.prepare()
                if (onActivation) {
                    TaskScheduler.schedule(1, StartAppActivationTask)
                }
                StatisticsLogger.sendLogs()
                // A crash-reporter setup failure is only logged, so the coroutine still finishes.
                try {
                    trackStep("activation")
                    Logger.initBugly()
                    trackStep("bugly")
                } catch (t: Throwable) {
                    logThrowable("initFabric error", t)
                }
            }
        } catch (t: Throwable) {
            // This catch covers `initNetConfig` and the launch itself, not exceptions thrown later
            // inside the coroutine body.
            logThrowable("initActivation", t)
        }
        try {
            initRemoteConfig()
            trackStep("remote-config")
        } catch (t: Throwable) {
            logThrowable("initFabric error", t)
        }
        // With false, ads, feedback and the VPN SDK are not started here; `initAfterActivation`
        // must be called separately later.
        if (onActivation) {
            initAfterActivation()
        }
    }

    /**
     * Each call schedules every task again, so repeated calls start the ad manager, feedback and
     * VPN SDK more than once.
     */
    fun initAfterActivation() {
        AppPref.lastLaunchTime = System.currentTimeMillis()
        TaskScheduler.schedule(1, AdManagerInitTask)
        postDelayed(1000, FeedbackInitAction)
        FacebookInterstitialLoader.globalListener = FbAdListener()
        // The lucky wheel's screens reach the app (products, ads, screens) through this delegate.
        Turntable.init(TurntableFeature())
        TaskScheduler.schedule(3, VpnSdkStartTask)
    }

    fun initNetConfig() {
        val builder = AppNetConfig.Builder("norderel")
                .configCrashReporter(LogErrorReporter())
                .configParamProvider(CommonParams.getInstance())
        // The bucket is only used in developer mode with a value set; otherwise it is cleared so a
        // stale value is not picked up later. A non-numeric value throws from `toInt`, which
        // `init` catches and logs.
        if (AppPref.developerMode && AppPref.developerBucket.isNotEmpty()) {
            builder.debugBucketID(AppPref.developerBucket.toInt())
        } else {
            AppPref.developerBucket = ""
        }
        val appConfig = builder.build()
        // Throws if no `NetConfigManager` is registered with the service locator.
        ServiceLocator.get(NetConfigManager::class.java)!!.setConfig(appConfig)
        // Sent as the install time in milliseconds, written as a decimal string.
        CommonParams.getInstance().putExtraParam("dev_first_install_time", VpnApplication.getApplication().packageManager.getPackageInfo(VpnApplication.getApplication().packageName, 0).firstInstallTime.toString())
        // Same rule as the bucket: the country override applies only in developer mode and is
        // cleared otherwise.
        if (AppPref.developerMode && AppPref.developerCountry.isNotEmpty()) {
            CommonParams.getInstance().putExtraParam("cou", AppPref.developerCountry)
        } else {
            AppPref.developerCountry = ""
        }
    }

    fun initRemoteConfig() {
        val context = VpnApplication.getApplication()!!.applicationContext
        val builder = AdConfigBuilder(context)
        builder.setBaseUrl(apiBaseUrl)
        builder.setPath(configPath)
        builder.setTimeout(900L)
        AdConfigRegistry.register(builder.build())
    }

    private fun trackStep(step: String) {
        InitReport.instance.reportState(step)
    }

    fun initFeedback() {
        val context = CommonEnv.getContext()
        val logDir = DirectoryHelper.getLogDir(context).absolutePath
        FeedbackNetworkManager.init(feedbackBaseUrl, feedbackPath, uploadPath, logDir)
        FeedbackFeature.register(FeedbackNavigator(), AppContextProvider())
    }

    fun initVpnSdk() {
        try {
            val config = ConfigBuilder()
            config.setDaemonNotification(true)
            config.setRetryCount(4)
            // The connect timeout is read in seconds and converted to milliseconds, so the default
            // 20 becomes 20000.
            config.setTimeoutMs(ConnectConfig.connectTimeout * 1000L)
            VpnManager.install(VpnApplication.getApplication(), VpnAppService::class.java, config)
            // A cached server config is applied only when one exists; otherwise the SDK keeps its
            // own.
            val data: String? = SpeedTestFragment.getCachedValue("serverConfig")
            if (data != null) {
                VpnManager.setConfig(data)
            }
            // SDK logging follows the user's notification switch preference.
            VpnManager.setLoggingEnabled(AppPref.notificationSwitch)
            // The status is set before the callback, so a callback that reads `getVpnStatus` sees
            // the new value.
            vpnStatus = 1
            vpnCallback?.invoke(true)
        } catch (e: Throwable) {
            log("init vpn sdk", e)
            vpnStatus = -1
            vpnCallback?.invoke(false)
        }

        // Outside the try, so the broadcast is sent 15000 ms later whether setup succeeded or
        // failed.
        GlobalScope.launch(Dispatchers.Main) {
            delay(15000)
            val processLog = Intent("com.free.vpn.norderel.VPN_SERVICE_RECEIVER")
            processLog.putExtra("key_cmd", "process_log")
            VpnApplication.getApplication().sendBroadcast(processLog)
        }
    }

    /**
     * The delay is in milliseconds; `task` is wrapped so function objects like
     * `PreloadBannerAction` can be posted.
     */
    private fun postDelayed(delay: Long, task: () -> Unit) {
        mainHandler.postDelayed({ task() }, delay)
    }

    object StartAppActivationTask : Runnable {
        override fun run() {
            logInfo("init startAppActivation")
            AppActivation.startAppActivation()
        }
    }

    /**
     * Runs through `TaskScheduler`; once the ad manager is ready it queues the banner preload 200
     * ms later.
     */
    object AdManagerInitTask : Runnable {
        override fun run() {
            logInfo("init ad manager")
            trackStep("ad-manager-start")
            InterstitialAdManager.init(VpnApplication.getApplication())
            trackStep("ad-manager")
            logDebug("init ad end")
            postDelayed(200, PreloadBannerAction)
        }
    }

    object PreloadBannerAction : () -> Unit {
        override fun invoke() {
            logDebug("preload ad")
            NativeAdManager.loadNativeAd("home_banner")
        }
    }

    object FeedbackInitAction : () -> Unit {
        override fun invoke() {
            // Already on the main thread through the handler, but the coroutine defers the work to
            // a later main-thread dispatch.
            GlobalScope.launch(Dispatchers.Main) {
                logDebug("init initFeedback")
                initFeedback()
                trackStep("feedback")
            }
        }
    }

    /**
     * Every callback, success events included, goes through `logError`, so each one is also
     * recorded as an exception.
     */
    private class FbAdListener : InterstitialAdListener {
        override fun onInterstitialDisplayed(ad: Ad?) {
            logError("fb ad onInterstitialDisplayed")
        }

        override fun onAdClicked(ad: Ad?) {
            logError("fb ad onAdClicked")
        }

        override fun onInterstitialDismissed(ad: Ad?) {
            logError("fb ad onInterstitialDismissed")
        }

        override fun onError(ad: Ad?, error: AdError?) {
            // Reports -111 when no error object is passed.
            logError("fb load onError:" + (error?.errorCode ?: -111))
        }

        override fun onAdLoaded(ad: Ad?) {
            logError("fb ad loaded")
        }

        override fun onLoggingImpression(ad: Ad?) {
            logError("fb ad onLoggingImpression")
        }
    }

    /**
     * Writes to logcat and hands a new exception carrying the same text to the crash reporter.
     */
    private fun logError(desc: String) {
        Log.e("xbook", desc)
        Logger.recordException(Exception(desc))
    }

    /**
     * Brackets the SDK start with two tracked steps and then queues app info loading 500 ms later.
     * That happens whether setup succeeded or not, since `initVpnSdk` catches its own errors.
     */
    object VpnSdkStartTask: Runnable {
        override fun run() {
            trackStep("vpn-sdk-start")
            initVpnSdk()
            trackStep("vpn-sdk-end")
            postDelayed(500, LoadAppInfosAction)
        }
    }

    object LoadAppInfosAction: () -> Unit{
        override fun invoke() {
            logInfo("init loadAppInfos")
            AppProxyModel.getInstance().loadAppInfos()
        }
    }
}
