package app.analytics.events

import app.common.StatisticsLogger
import app.log2.VpnManager
import com.free.vpn.norderel.VpnApplication

/**
 * sdk事件记录类
 *
 */
object SdkEventLogger {

    /**
     * A static field form of the object for Java callers.
     */
    @JvmField
    val instance: SdkEventLogger = this

    /**
     * sdk 相关事件上报
     *
     * @param act          事件标志
     * @param attributions 事件属性
     */
    @JvmStatic
    fun trackSdkEvent(act: String, vararg attributions: Pair<String, String>) {
        // All SDK events share the "analytics" event name and are told apart only by the act key.
        val logger = StatisticsLogger.getReporter("analytics")
        logger.put("act", act)
        // Foreground state and SDK version are read at call time, not cached, so each event
        // reflects the moment it was logged.
        logger.put("isForeground", VpnApplication.getInstance().isForeGround().toString())
        // Every value is put as text, so the flag and the version code are turned into strings.
        logger.put("vpn_sdk_version", VpnManager.apiGetVersionCode().toString())
        // Caller pairs are put after the fixed keys, so a pair reusing "act" or "isForeground"
        // reaches put second.
        for (attr in attributions) {
            logger.put(attr.first, attr.second)
        }
        // One send per call, after the caller's pairs.
        logger.send()
    }
}
