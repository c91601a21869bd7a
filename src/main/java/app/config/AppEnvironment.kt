/*
 * Keeps one process-wide holder for the app's Context, SharedPreferences, system services, package
 * info, a device key and two lists of app names. attachContext must run before any member that
 * reads context, and initPreferences must run before preferences is read. Both return the holder,
 * so they can be chained. The name lists are cached in memory and backed by AppPrefs.
 */
package app.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import app.connection.AppPrefs

class AppEnvironment private constructor() {
    companion object EnvironmentHolder {
        // Java callers reach the companion under this name.
        @JvmField
        val holder: EnvironmentHolder = this

        @SuppressLint("StaticFieldLeak")
        private var instance: AppEnvironment? = null

        /**
         * Checks once without the lock and again inside it, so threads racing on the first call
         * still end up sharing one instance.
         */
        fun getInstance(): AppEnvironment {
            if (instance == null) {
                synchronized(AppEnvironment::class.java) {
                    if (instance == null) {
                        instance = AppEnvironment()
                    }
                }
            }
            return instance!!
        }

        @JvmStatic
        fun get(): AppEnvironment = getInstance()
    }

    /**
     * Set only by attachContext. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set

    fun context(): Context = context
    /**
     * Looked up on first read and then kept. The as? cast gives null for a missing service, and a
     * null field is looked up again on the next read.
     */
    var connectivityManager: ConnectivityManager? = null
        get() {
            if (field == null) {
                synchronized(AppEnvironment::class.java) {
                    if (field == null) {
                        field = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    }
                }
            }
            return field
        }
        private set
    lateinit var preferences: SharedPreferences
        private set
    /**
     * Unlike connectivityManager, the plain cast throws when getSystemService returns null,
     * instead of yielding null.
     */
    var telephonyManager: TelephonyManager? = null
        get() {
            if (field == null) {
                synchronized(AppEnvironment::class.java) {
                    if (field == null) {
                        field = context.getSystemService(
                            Context.TELEPHONY_SERVICE
                        ) as TelephonyManager
                    }
                }
            }
            return field
        }
        private set
    /**
     * Fetched again on every read. API 28 and above request GET_SIGNING_CERTIFICATES, older
     * versions GET_SIGNATURES.
     */
    val packageInfo: PackageInfo
        get() {
            val pm = context.packageManager
            val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
            return pm.getPackageInfo(context.packageName, flag)
        }
    /**
     * The setter ignores empty values, and the getter fills an empty field from
     * ConfigDefaults.keyForPackage.
     */
    var deviceKey = ""
        get() {
            if (field.isEmpty()) {
                field = ConfigDefaults.keyForPackage
            }
            return field
        }
        set(value) {
            if (value.isEmpty()) {
                return
            }
            field = value
        }

    private var blockedNames: List<String>? = null

    /**
     * An empty cached list counts as missing, so each call reloads from AppPrefs until a non-empty
     * list comes back.
     */
    fun getBlockedNames(): List<String>? {
        if (blockedNames == null || blockedNames!!.isEmpty()) {
            blockedNames = AppPrefs.getLastUsingProxyApps()
        }
        return blockedNames
    }

    /**
     * Only null is rejected here. An empty list is stored and persisted, but getBlockedNames then
     * reloads from AppPrefs.
     */
    fun setBlockedNames(names: List<String>?) {
        if (names == null) {
            return
        }
        blockedNames = names
        AppPrefs.setLastUsingProxyApps(names)
    }

    private var allowedNames: List<String>? = null

    fun getAllowedNames(): List<String>? {
        if (allowedNames == null || allowedNames!!.isEmpty()) {
            allowedNames = AppPrefs.getLastNotUsingProxyApps()
        }
        return allowedNames
    }

    /**
     * Rejects empty lists as well as null, so this setter cannot clear the persisted list.
     */
    fun setAllowedNames(names: List<String>?) {
        if (names == null || names.isEmpty()) {
            return
        }
        allowedNames = names
        AppPrefs.setLastNotUsingProxyApps(names)
    }

    fun attachContext(context: Context): AppEnvironment {
        this.context = context.applicationContext
        return this
    }

    fun initPreferences(context: Context): AppEnvironment {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return this
    }
}
