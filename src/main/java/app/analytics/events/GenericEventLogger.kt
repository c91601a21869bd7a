package app.analytics.events

import app.common.StatisticsLogger

/**
 * Sends any event by its name, with the caller's pairs as its attributes.
 */
object GenericEventLogger {

    /**
     * A static field so that Java can reach the object as GenericEventLogger.instance.
     */
    @JvmField
    val instance: GenericEventLogger = this

    @JvmStatic
    fun track(name: String, vararg attributions: Pair<String, String>) {
        // Each call opens a fresh reporter for the event name; pairs are added in order, so a
        // repeated key is put again and whatever put does with it decides the result.
        val logger = StatisticsLogger.getReporter(name)
        for (attr in attributions) {
            logger.put(attr.first, attr.second)
        }
        // Nothing is sent until every attribute has been put; an empty attributions array still
        // sends the bare event.
        logger.send()
    }

    /** A page shown: the page_view event. */
    @JvmStatic
    fun trackPage(page: String, vararg attributions: Pair<String, String>) =
        PageEventLogger.trackPageView(page, *attributions)
}
