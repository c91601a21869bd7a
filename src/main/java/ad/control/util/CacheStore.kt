package ad.control.util

import android.content.Context
import android.content.SharedPreferences
import com.free.vpn.norderel.VpnApplication

/**
 * The ad controls' counters and times (callers also name it lib.core.ad.base.config.data.cache.CacheStore), kept in
 * the app's "ad_control" preferences.
 */
class CacheStore private constructor() {

    /**
     * Opened on first use, so the application instance must exist before any counter is read or
     * written.
     */
    private val prefs: SharedPreferences by lazy {
        VpnApplication.getInstance().getSharedPreferences("ad_control", Context.MODE_PRIVATE)
    }

    fun getLong(key: String, defValue: Long = 0L): Long = prefs.getLong(key, defValue)

    fun getInt(key: String, defValue: Int = 0): Int = prefs.getInt(key, defValue)

    /**
     * apply writes to disk in the background, but a read right after it already sees the new
     * value.
     */
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /**
     * The companion forwards to the single instance for callers that reach it statically.
     */
    companion object {
        val instance = CacheStore()

        fun getLong(key: String, defValue: Long): Long = instance.getLong(key, defValue)

        fun putLong(key: String, value: Long) = instance.putLong(key, value)
    }
}
