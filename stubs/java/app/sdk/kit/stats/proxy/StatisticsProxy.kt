// Stand-in for the maker's stats reporter (app.sdk.kit.stats.proxy): hands out a new event for an event code.
package app.sdk.kit.stats.proxy

import app.sdk.kit.stats.api.TrackEvent

object StatisticsProxy {
    @JvmStatic
    fun getReporter(eventCode: String): TrackEvent = TrackEvent(eventCode)
}
