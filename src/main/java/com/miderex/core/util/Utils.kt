/*
 * Provides shared helpers for converting between dp and pixels, formatting durations and transfer
 * speeds, turning address values into text and back, MD5 hashing, reading the screen size and
 * checking which process is running. Three system-service fields are filled on first use by their
 * getters through double-checked locking, so they stay null until the matching getter runs. The
 * lateinit context property must be assigned before it is read, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.miderex.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.TypedValue
import com.miderex.core.R
import com.miderex.core.VpnApplication
import kotlin.Pair
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.function.Function

object Utils {

    /**
     * Visible to Java as a static field, and null until getTelephonyManager first runs.
     */
    @JvmField
    var telephonyManager: TelephonyManager? = null

    @JvmField
    var connectivityManager: ConnectivityManager? = null

    @JvmField
    var wifiManager: WifiManager? = null

    lateinit var context: Context

    fun dp2px(context: Context, dipValue: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.resources.displayMetrics)
    }

    /**
     * Dividing applyDimension's pixel result by density gives back the dp value, which is then
     * scaled by 1.5 when R.bool.is_tablet is true and by 3.0 otherwise. For example, 10 dp becomes
     * 30 when the flag is false.
     */
    fun dp2px2(context: Context, dipValue: Float): Float {
        val resources = context.resources
        val scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, resources.displayMetrics) /
            resources.displayMetrics.density
        val dpValue = if (context.resources.getBoolean(R.bool.is_tablet)) 1.5f else 3.0f
        return scale * dpValue
    }

    /**
     * getDimension returns pixels, so dividing by density yields dp before the same 1.5 or 3.0
     * factor is applied.
     */
    fun dp2px2(context: Context, dip: Int): Float {
        val resources = context.resources
        val dipValue = resources.getDimension(dip)
        val scale = dipValue / resources.displayMetrics.density
        val dpValue = if (context.resources.getBoolean(R.bool.is_tablet)) 1.5f else 3.0f
        return scale * dpValue
    }

    /**
     * densityDpi divided by 160 is the scale factor, so at 480 dpi 90 px becomes 30 dp.
     */
    fun px2dp(context: Context, pxValue: Float): Float {
        val scale = context.resources.displayMetrics.densityDpi

        return pxValue / (scale.toFloat() / 160)
    }

    /**
     * Below API 21 the plain filesDir is returned. From API 21 on, a subdirectory of
     * noBackupFilesDir is created if it is missing, and the result of mkdirs is ignored.
     */
    fun dir(context: Context): File {

        val dir: File
        if (Build.VERSION.SDK_INT < 21) {
            dir = context.filesDir
        } else {
            dir = File(context.noBackupFilesDir, "com.flatfish.cal.privacy")
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Minutes and seconds are the remainders left after whole hours and whole minutes are removed.
     * For example, 3,725,000 ms gives "1h 2min 5s", 65,000 gives "1min 5s" and 5,000 gives "5s".
     */
    fun durationFormat(ms: Long): String {
        var result: String? = null
        val hour = TimeUnit.MILLISECONDS.toHours(ms)
        val minute = TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms))
        val second = TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
        if (hour == 0L && minute != 0L) {
            result = String.format(Locale.ENGLISH, "%dmin %ds", minute, second)
        } else if (hour == 0L && minute == 0L) {
            result = String.format(Locale.ENGLISH, "%ds", second)
        } else {
            result = String.format(Locale.ENGLISH, "%dh %dmin %ds", hour, minute, second)
        }
        return result
    }

    fun durationFormat2(ms: Long): String {
        val hour = TimeUnit.MILLISECONDS.toHours(ms)
        val minute = TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms))
        val second = TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
        // Hours are not capped at 24, and each field is padded to at least two digits.
        return String.format(Locale.ENGLISH, "%02d : %02d : %02d", hour, minute, second)
    }

    fun durationFormat3(ms: Long): String {
        val hour = TimeUnit.MILLISECONDS.toHours(ms)
        val minute = TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms))
        val second = TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
        // Under one hour the output is mm:ss, so 65,000 ms gives "01:05". From one hour up it is
        // hh:mm:ss.
        return if (hour == 0L && minute != 0L) {
            String.format(Locale.ENGLISH, "%02d:%02d", minute, second)
        } else if (hour == 0L && minute == 0L) {
            String.format(Locale.ENGLISH, "%02d:%02d", minute, second)
        } else {
            String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second)
        }
    }

    /**
     * A null or negative speed returns "0" with no unit.
     */
    fun getSpeedText(speed: Long?): String {
        var speedText = "0"
        if (speed == null || speed < 0) {
            return speedText
        }
        // Values up to 999 KB use integer division, so 1,000,000 bytes shows "976KB/s". Above that
        // the value switches to megabytes, so 1,023,000 bytes shows "0.98MB/s".
        speedText = if (speed / 1024.0f <= 999 && speed / 1024.0f >= 0) {
            "${(speed / 1024).toString()}KB/s"
        } else "${format(speed / 1024.0f / 1024, 2)}MB/s"
        return speedText
    }

    /**
     * No locale is passed here, so the decimal separator follows the device's default locale.
     */
    private fun format(kbps: Float, decimal: Int): String {
        val formatter = "%." + decimal + "f"
        return String.format(formatter, kbps)
    }

    fun int2Ip(ipInt: Int): String {
        val sb = StringBuilder()
        sb.append(ipInt and 0xFF).append(".")
        sb.append(ipInt shr 8 and 0xFF).append(".")
        sb.append(ipInt shr 16 and 0xFF).append(".")
        sb.append(ipInt shr 24 and 0xFF)
        return sb.toString()
    }

    /**
     * Arguments in cmdline are separated by NUL characters, and the trim removes any NUL or
     * whitespace at both ends because those characters compare <= ' '. Any read error is printed
     * and null is returned.
     */
    private fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/" + pid + "/cmdline"))
            var processName: String? = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                processName = processName!!.trim { it <= ' ' }
            }
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
        return null
    }

    /**
     * A process name that cannot be read also counts as the UI process.
     */
    fun isUiProcess(context: Context): Boolean {
        val packageName = context.packageName
        val processName = getProcessName(android.os.Process.myPid())
        return processName == null || processName == packageName
    }

    fun getTelephonyManager(context: Context): TelephonyManager? {
        if (telephonyManager == null) {
            // The lock is on VpnApplication's class, while getConnectivityManager locks on Utils's
            // class.
            synchronized(VpnApplication::class.java) {
                if (telephonyManager == null) telephonyManager =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            }
        }
        return telephonyManager
    }

    fun getConnectivityManager(context: Context): ConnectivityManager? {
        if (connectivityManager == null) {
            synchronized(Utils::class.java) {
                if (connectivityManager == null) connectivityManager =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            }
        }
        return connectivityManager
    }

    fun getWifiManager(context: Context): WifiManager? {
        if (wifiManager == null) {
            synchronized(VpnApplication::class.java) {
                if (wifiManager == null) wifiManager =
                        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            }
        }
        return wifiManager
    }


    /**
     * Each address is followed by a space, including the last one. A null or empty list gives an
     * empty string.
     */
    fun listToString(list: List<InetAddress>?): String {
        var result = ""
        if (list != null) {
            for (server in list) {
                result += server.hostAddress + " "
            }
        }
        return result
    }

    /**
     * The hidden method is looked up by reflection only on first use, and it is made accessible
     * for the static invoke below.
     */
    private val parseNumericAddress by lazy {
        InetAddress::class.java.getDeclaredMethod(
            "parseNumericAddress",
            String::class.java
        ).apply { isAccessible = true }
    }

    /**
     * IPv4 is tried first and IPv6 second. Input that neither family parses returns null.
     */
    fun parseNumericAddress(user_input: String?): InetAddress? =
        Os.inet_pton(OsConstants.AF_INET, user_input)
            ?: Os.inet_pton(OsConstants.AF_INET6, user_input)?.let { addr ->
                if (Build.VERSION.SDK_INT >= 29)
                    addr
                else
                // Below API 29 the IPv6 address is re-parsed via the hidden InetAddress.parseNumericAddress
                    parseNumericAddress.invoke(null, user_input) as InetAddress
            }

    val Pair<String, Int>.flag get() = second ?: first

    /**
     * Signum 1 keeps the digest positive, and padStart restores leading zeros that toString(16)
     * drops, so the result is always 32 hex characters.
     */
    fun String.md5(): String {
        val md = MessageDigest.getInstance("MD5")
        return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
    }

    /**
     * The extension above also compiles to a static md5(String) method, so this renamed JVM name
     * avoids a signature clash.
     */
    @JvmName("md5Of")
    fun md5(s: String): String = s.md5()

    /**
     * From API 24 on, Map.computeIfAbsent is used. Earlier versions read the key and store the
     * computed value, and a stored null is treated as absent and computed again.
     */
    fun <K, V> MutableMap<K, V>.computeIfAbsentCompat(k: K, value: () -> V): V =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) computeIfAbsent(k, Function { value() })
            else this[k] ?: value().also { put(k, it) }

    /**
     * Returns 0 when the context, its resources or its displayMetrics are null.
     */
    fun Context?.getScreenWidth(): Int {
        this?.let {
            it.resources?.let {
                it.displayMetrics?.let {
                    return it.widthPixels
                }
            }
        }
        return 0
    }

    /**
     * Follows the same null fallback to 0 as getScreenWidth, but reads heightPixels.
     */
    fun Context?.getScreenHeight(): Int {
        this?.let {
            it.resources?.let {
                it.displayMetrics?.let {
                    return it.heightPixels
                }
            }
        }
        return 0
    }

}
