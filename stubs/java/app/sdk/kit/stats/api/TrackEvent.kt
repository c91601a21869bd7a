// Stand-in for the maker's stats reporter (app.sdk.kit.stats): one event, its name and parameters; send() queues
// it for upload by the log service, sendWithMode(1) uploads it at once.
package app.sdk.kit.stats.api

import app.sdk.kit.log.upload.LogService
import app.sdk.kit.stats.proxy.ServiceLocator
import org.json.JSONObject

class TrackEvent(val name: String) {
    val params = LinkedHashMap<String, String?>()

    fun put(key: String, value: String?): TrackEvent = apply { params[key] = value }

    fun send() = sendWithMode(0)

    fun sendWithMode(mode: Int) {
        val event = JSONObject().put("name", name).put("time", System.currentTimeMillis()).put("params", JSONObject(params as Map<*, *>))
        ServiceLocator.get(LogService::class.java)!!.add(event, mode == 1)
    }
}
