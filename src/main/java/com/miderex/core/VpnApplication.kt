/*
 * Keeps a process-wide reference to the running Application and its default SharedPreferences in a
 * companion object, both set in onCreate, and serves system service handles through that object,
 * created on first use. Each service getter checks its cached field, and only on a miss locks the
 * VpnApplication class object, checks again and asks the context for the service. Later calls
 * reuse the cached instance. Before onCreate runs, pref throws, ctx, dir and connectivityManager
 * return null, and the other getters throw on the non-null assertion of the missing context.
 */
package com.miderex.core

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.view.WindowManager
import java.io.File

class VpnApplication : Application() {

    /**
     * Android calls Application.onCreate before it creates any activity, service or receiver, so
     * code in those components can rely on pref and context being set.
     */
    override fun onCreate() {
        super.onCreate()

        pref = PreferenceManager.getDefaultSharedPreferences(this)
        context = this
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null

        /**
         * lateinit, so reading it before onCreate throws UninitializedPropertyAccessException
         * instead of returning null.
         */
        lateinit var pref: SharedPreferences

        fun ctx(): Context? {
            return context
        }

        /**
         * Below API 21 this returns filesDir. From API 21 it returns noBackupFilesDir, whose
         * contents are left out of automatic backups. It returns null when context is not yet set.
         */
        fun dir(): File? {
            // use noBackupFilesDir if possible
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                context?.filesDir
            } else {
                context?.noBackupFilesDir
            }
        }

        private var _connectivityManager: ConnectivityManager? = null
        /**
         * Unlike the other getters, this one uses a safe call and a safe cast. Without a context
         * it returns null rather than throwing, and because null is what gets cached, a later call
         * tries the lookup again.
         */
        val    connectivityManager: ConnectivityManager?
            get() {
                // The outer check skips the lock once a value is cached. The inner check, made
                // under the lock, stops two threads that both saw null from each fetching and
                // storing a manager.
                if (_connectivityManager === null) {
                    synchronized(VpnApplication::class.java) {
                        if (_connectivityManager === null) {
                            _connectivityManager =
                                    context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                        }
                    }
                }
                return _connectivityManager
            }

        private var _notificationManager: NotificationManager? = null
        val notificationManager: NotificationManager
            get() {
                if (_notificationManager === null) {
                    synchronized(VpnApplication::class.java) {
                        if (_notificationManager === null) {
                            _notificationManager =
                                    context!!.applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        }
                    }
                }
                return _notificationManager!!
            }

        /**
         * The default argument is evaluated on each call and names this app's own package. From
         * API 28 it requests GET_SIGNING_CERTIFICATES, and below that the older GET_SIGNATURES
         * flag. PackageManager throws NameNotFoundException for a package that is not installed.
         */
        fun getPackageInfo(packageName: String = ctx()!!.packageName): PackageInfo {
            return ctx()!!.packageManager!!.getPackageInfo(packageName,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)!!
        }

        private var _packageManager: PackageManager? = null
        val packageManager: PackageManager?
            get() {
                if (_packageManager === null) {
                    synchronized(VpnApplication::class.java) {
                        if (_packageManager === null) {
                            // Read from the application context once, then served from the cache.
                            _packageManager = context!!.applicationContext.packageManager
                        }
                    }
                }
                return _packageManager
            }

        private var _telephonyManager: TelephonyManager? = null
        val telephonyManager: TelephonyManager
            get() {
                if (_telephonyManager === null) {
                    synchronized(VpnApplication::class.java) {
                        if (_telephonyManager === null) {
                            // This lookup goes through context directly instead of
                            // applicationContext. Since context holds the Application, both paths
                            // reach the same object.
                            _telephonyManager =
                                    context!!.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
                        }
                    }
                }
                return _telephonyManager!!
            }

        private var _wifiManager: WifiManager? = null
        val wifiManager: WifiManager
            get() {
                if (_wifiManager === null) {
                    synchronized(VpnApplication::class.java) {
                        if (_wifiManager === null) {
                            // The hard cast throws ClassCastException, and the !! on the getter's
                            // result throws NullPointerException, if the service lookup returns
                            // nothing usable.
                            _wifiManager =
                                    context!!.applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                        }
                    }
                }
                return _wifiManager!!
            }

        private var _windowManager: WindowManager? = null
        val windowManager: WindowManager
            get() {
                if (_windowManager === null) {
                    synchronized(VpnApplication::class.java) {
                        if (_windowManager === null) {
                            // The same locking pattern, and the same failure on a missing context,
                            // as the getters above.
                            _windowManager =
                                    context!!.applicationContext.getSystemService(WINDOW_SERVICE) as WindowManager
                        }
                    }
                }
                return _windowManager!!
            }
    }
}
