package app.analytics.events

import app.common.StatisticsLogger

/**
 * Sends speed_test events: the act, the page it happened on, and then the caller's pairs.
 */
object SpeedTestEventLogger {

    @JvmField
    val instance: SpeedTestEventLogger = this

    @JvmStatic
    fun trackSpeedTest(act: String, actOnPage: String, vararg attributions: Pair<String, String>) {
        // Shares the act and act_on_page keys with page_action, but under its own speed_test event
        // name.
        val logger = StatisticsLogger.getReporter("speed_test")
        logger.put("act", act)
        logger.put("act_on_page", actOnPage)
        // Extra attributes are put in array order after the two fixed keys.
        for (attr in attributions) {
            logger.put(attr.first, attr.second)
        }
        logger.send()
    }

    /**
     * A shorter name for trackSpeedTest. Both send the same event.
     */
    @JvmStatic
    fun track(act: String, actOnPage: String, vararg attributions: Pair<String, String>) =
        trackSpeedTest(act, actOnPage, *attributions)
}
