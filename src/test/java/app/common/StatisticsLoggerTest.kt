package app.common

import app.analytics.events.PageEventLogger
import app.config2.ApiUrls
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** An event logged through a logger is uploaded, with its name and parameters, to the log server. */
@RunWith(RobolectricTestRunner::class)
class StatisticsLoggerTest {
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "stats-test").start(0)

    @After
    fun tearDown() {
        server.stop()
        ApiUrls.localServer = null
    }

    @Test
    fun aLoggedEventReachesTheLogServerWithItsNameAndParameters() {
        server.serve("/api/log/addlogs", "{}")
        ApiUrls.localServer = server.url()
        StatisticsLogger.sendLogs()

        // The pair's key becomes its own parameter beside act and act_on_page.
        PageEventLogger.trackPageAction("connect_click", "home", "from" to "button")

        val deadline = System.currentTimeMillis() + 10_000
        // the app's own start-up reports go the same way: find the page action among them
        fun events() = server.requests.filter { it.uri == "/api/log/addlogs" }.flatMap { request ->
            JSONObject(request.body).getJSONArray("events").let { a -> (0 until a.length()).map { request to a.getJSONObject(it) } }
        }
        while (events().none { it.second.getString("name") == "page_action" } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val (request, event) = events().first { it.second.getString("name") == "page_action" }
        assertEquals("POST", request.method)
        // The request reached the local server but still names the log host.
        assertTrue(request.host.startsWith("l.backend.example"))
        val params = event.getJSONObject("params")
        assertEquals("connect_click", params.getString("act"))
        assertEquals("home", params.getString("act_on_page"))
        assertEquals("button", params.getString("from"))
    }
}
