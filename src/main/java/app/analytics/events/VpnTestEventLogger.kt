package app.analytics.events

import app.common.StatisticsLogger

/**
 * Sends the vpn_test_point event once per call, with event as its only fixed key.
 */
object VpnTestEventLogger {

    @JvmField
    val instance: VpnTestEventLogger = this

    @JvmStatic
    fun trackVpnTestPoint(event: String, vararg attributions: Pair<String, String>) {
        // Only event is fixed; every other field comes from the caller's pairs.
        val logger = StatisticsLogger.getReporter("vpn_test_point")
        logger.put("event", event)
        for (attr in attributions) {
            logger.put(attr.first, attr.second)
        }
        logger.send()
    }
}
