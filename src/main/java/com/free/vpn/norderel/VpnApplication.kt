package com.free.vpn.norderel

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.common.InitHelper
import com.free.vpn.norderel.main.SplashActivity
import com.norderel.feature.ad.remote.config.AdInterstitialApplication
import java.lang.ref.WeakReference

/**
 * The app's Application: keeps the instance for the app's static callers, tracks the activity on
 * top and whether any activity is started, and tells its AppStatusListener when the app goes to
 * the foreground or background; coming back from the background opens the splash again. Its base
 * keeps the first start's time for the ad controls.
 */
class VpnApplication : AdInterstitialApplication() {

    interface AppStatusListener {
        fun onAppForeground()
        fun onAppBackground()
    }

    /** Started activities; above 0 while the app is in the foreground. */
    var foregroundCount = 0
        private set

    /**
     * Weak, so the application never keeps a finished activity alive.
     */
    private var topActivity: WeakReference<Activity>? = null
    private var appStatusListener: AppStatusListener? = null

    override fun onCreate() {
        // the base's onCreate reads the ad controls' store through the instance
        app = this
        super.onCreate()
        registerActivityLifecycleCallbacks(ActivityTracker())
        InitHelper.init(true)
    }

    fun getTopActivity(): Activity? = topActivity?.get()

    fun isForeGround(): Boolean = foregroundCount > 0

    fun setAppStatusListener(listener: AppStatusListener) {
        // Only one listener is kept; a new one replaces the old.
        appStatusListener = listener
    }

    private inner class ActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Set on create as well as on resume, so a new activity is known before its first
            // resume.
            topActivity = WeakReference(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            // Going from 0 to 1 means the app has just come to the foreground, the first launch
            // included.
            foregroundCount++
            if (foregroundCount == 1) {
                SplashActivity.launchSplash(activity)
                appStatusListener?.onAppForeground()
            }
        }

        override fun onActivityResumed(activity: Activity) {
            topActivity = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            // Reaching 0 means no activity is started, so the app is in the background.
            foregroundCount--
            if (foregroundCount == 0) {
                SplashActivity.setCanLaunchSplash(true)
                appStatusListener?.onAppBackground()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only when the destroyed activity is the one held, so a newer top activity
            // stays.
            if (topActivity?.get() === activity) {
                topActivity = null
            }
        }
    }

    companion object {
        /**
         * Set at the start of onCreate. Any getter called before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var app: VpnApplication

        fun getInstance(): VpnApplication = app

        fun getApplication(): VpnApplication = app

        fun get(): VpnApplication = app

        fun instance(): VpnApplication = app

        fun getAppContext(): Context = app.applicationContext
    }
}
