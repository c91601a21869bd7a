package com.miderex.core.model

import android.content.Context
import com.miderex.core.Constants
import com.miderex.core.util.Utils
import kotlin.random.Random
import java.io.File

/**
 * 动态配置：对于那些会重复变更的配置，统一放到这个类中
 */
object DynamicConfig {

    /**
     * Each port is a fixed base plus a random offset from Random.Default.nextInt(700), so every process start
     * picks new ports; a socks5 port falls in 1300 plus that offset, for example 1300 + 250 =
     * 1550. Read ports through the getters, never cache them across a restart.
     */
    @JvmField
    var currentConfig = Config(
        "127.0.0.1",
        1300 + Random.Default.nextInt(700),
        "127.0.0.1",
        5300 + Random.Default.nextInt(700),
        "10.20.233.1",
        "172.19.0.1",
        "10.20.211.1",
        "127.0.0.1",
        1893 + Random.Default.nextInt(700)
    )
    /**
     * These four files are created lazily on first request and then reused; once set, later calls
     * ignore the context passed in.
     */
    private var protectFile: File? = null
    private var analyseFile: File? = null
    private var fdFetchFile: File? = null
    private var googleAdsFile: File? = null

    /**
     * Every file below lives in this directory, so it must be the same for all callers in the
     * process.
     */
    fun getProcessWorkingDir(context: Context): File = Utils.dir(context)

    /**
     * These getters read currentConfig on every call, so a replaced Config takes effect at once.
     */
    val localDnsPort get() = currentConfig.localDnsPort

    val localDnsAddress get() = currentConfig.localDnsAddress

    val localSocks5Port get() = currentConfig.localSocks5Port

    val localSocks5Address get() = currentConfig.localSocks5Address

    val localUSSocks5Port get() = currentConfig.localUSSocks5Port

    val localUSSocks5Address get() = currentConfig.localUSSocks5Address

    val vpnDnsAddress get() = currentConfig.vpnDnsAddress

    val vpnNormalAddress get() = currentConfig.vpnNormalAddress

    val tun2SocksAddress get() = currentConfig.tunAddress

    /**
     * The DNS server asked through the proxy, and the HTTP 204 probe's host. The system properties
     * com.miderex.core.remoteDns ("host" or "host:port") and com.miderex.core.probeHost ("host:port")
     * point them elsewhere; runs and tests point them at this machine.
     */
    val remoteDnsAddress: String
        get() = System.getProperty("com.miderex.core.remoteDns", Constants.CONFIG_DNS_SERVER).substringBeforeLast(':')

    val remoteDnsPort: Int
        get() = System.getProperty("com.miderex.core.remoteDns", "").substringAfterLast(':', "53").toIntOrNull() ?: 53

    /**
     * With no ':' in the property, the whole value is the host.
     */
    val probeHost: String get() = System.getProperty("com.miderex.core.probeHost", "www.google.com:80").substringBeforeLast(':')

    /**
     * The property needs a numeric port after its last ':', or toInt() throws
     * NumberFormatException. The default gives 80.
     */
    val probePort: Int get() = System.getProperty("com.miderex.core.probeHost", "www.google.com:80").substringAfterLast(':').toInt()

    fun getProtectFile(context: Context): File {
        // Double-checked creation under the class lock; the fields are not volatile, so a thread
        // may still see null and enter the lock, which only costs a second check.
        if (protectFile == null) {
            // All four lazy files share this class lock.
            synchronized(DynamicConfig::class.java) {
                if (protectFile == null) {
                    // The first caller's context fixes the directory for the rest of the process.
                    protectFile = File(Utils.dir(context), "protect_path")
                }
            }
        }
        // Never null here, because the block above has set the field.
        return protectFile!!
    }

    fun getProtectPath(context: Context): String = getProtectFile(context).absolutePath

    fun getAnalyseFile(context: Context): File {
        if (analyseFile == null) {
            synchronized(DynamicConfig::class.java) {
                if (analyseFile == null) {
                    analyseFile = File(Utils.dir(context), "analyse")
                }
            }
        }
        return analyseFile!!
    }

    fun getAnalysePath(context: Context): String = getAnalyseFile(context).absolutePath

    private fun getFdFile(context: Context): File {
        if (fdFetchFile == null) {
            synchronized(DynamicConfig::class.java) {
                if (fdFetchFile == null) {
                    fdFetchFile = File(Utils.dir(context), "sock_path")
                }
            }
        }
        return fdFetchFile!!
    }

    fun getFdPath(context: Context): String = getFdFile(context).absolutePath

    /**
     * Stored as "app_packet_path" in the working directory despite the method name.
     */
    fun getGoogleAdsFile(context: Context): File {
        if (googleAdsFile == null) {
            synchronized(DynamicConfig::class.java) {
                if (googleAdsFile == null) {
                    googleAdsFile = File(Utils.dir(context), "app_packet_path")
                }
            }
        }
        return googleAdsFile!!
    }

    fun getGoogleAdsPath(context: Context): String = getGoogleAdsFile(context).absolutePath

}
