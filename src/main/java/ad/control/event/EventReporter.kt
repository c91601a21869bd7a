package ad.control.event

import app.lib.sdk.stats.proxy.StatisticsProxy

/** Reports the ad controls' decisions as stats events: event [from], with the action, placement and reason. */
class EventReporter private constructor() {

    fun report(from: String, action: String, placementId: String?, reason: String) {
        StatisticsProxy.createEvent(from)
            .addParam("act", action)
            .addParam("placement", placementId.orEmpty())
            .addParam("reason", reason)
            .send()
    }

    companion object {
        val instance = EventReporter()
    }
}
