package ad.control.event

import app.sdk.kit.stats.proxy.StatisticsProxy

/** Reports the ad controls' decisions as stats events: event [from], with the action, placement and reason. */
class EventReporter private constructor() {

    /**
     * Each call gets a reporter named by from and sends it once. A null placementId is passed to
     * put as it is.
     */
    fun report(from: String, action: String, placementId: String?, reason: String) {
        StatisticsProxy.getReporter(from)
            .put("act", action)
            .put("placement", placementId)
            .put("reason", reason)
            .send()
    }

    companion object {
        val instance = EventReporter()
    }
}
