package com.free.vpn.norderel.main

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import app.config2.ApiUrls
import com.free.fast.swift.vpn.status.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.time.Duration

/**
 * The speed test page as a deep link opens it (auto start): it measures against the stand-in
 * server and opens the result screen with the figures.
 */
@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "speed-test").start(0)

    @After
    fun tearDown() {
        server.stop()
        ApiUrls.localServer = null
    }

    @Test
    fun measuresAgainstTheStandInAndShowsTheResult() {
        ApiUrls.localServer = server.url()
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        NetworkTestActivity.startWithAutoStart(home, true)
        // Robolectric logs a plain startActivity in the for-result queue too: take it from there
        val opened = shadowOf(home).nextStartedActivityForResult
        // -1 is the request code Robolectric records for a plain startActivity.
        assertEquals(-1, opened.requestCode)
        val activity = Robolectric.buildActivity(NetworkTestActivity::class.java, opened.intent).setup().get()

        // Waits up to 30 s for the result screen, polling every 50 ms.
        val end = System.currentTimeMillis() + 30_000
        var started = shadowOf(activity).nextStartedActivityForResult
        while (started == null) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            started = shadowOf(activity).nextStartedActivityForResult
        }

        assertEquals(TestResultActivity::class.java.name, started.intent.component!!.className)
        val result = started.intent
        assertTrue(result.getStringExtra(TestResultActivity.TEST_RESULT_DOWNLOAD)!!.toDouble() > 0)
        assertTrue(result.getStringExtra(TestResultActivity.TEST_RESULT_UPLOAD)!!.toDouble() > 0)
        assertTrue(result.getStringExtra(TestResultActivity.TEST_RESULT_PING)!!.toLong() >= 0)
        assertTrue(result.getStringExtra(TestResultActivity.TEST_RESULT_JITTERS)!!.toLong() >= 0)
        val speed = server.requests.filter { it.uri.startsWith("/speed") }
        // Six pings, then one download of /speed.bin and one upload, in that order.
        assertEquals(6, speed.count { it.uri == "/speed/ping" })
        assertEquals(listOf("/speed.bin", "/speed/upload"), speed.map { it.uri }.filter { it != "/speed/ping" })
        // Every speed request is addressed to the speed test backend host, even though this server
        // answers it.
        assertTrue(speed.all { it.host.startsWith("speedtest.backend.example") })
        // The auto-start flag is reset once the test has run.
        assertTrue(!NetworkTestActivity.isAutoStartTest())

        val screen = Robolectric.buildActivity(TestResultActivity::class.java, result).setup().get()
        // The result screen shows the figures as passed: download with " Mbps" after it, and ping
        // as "Ping:<n> ms".
        assertEquals("${result.getStringExtra(TestResultActivity.TEST_RESULT_DOWNLOAD)} Mbps",
            screen.findViewById<TextView>(R.id.textDownload).text.toString())
        assertEquals("Ping:${result.getStringExtra(TestResultActivity.TEST_RESULT_PING)} ms",
            screen.findViewById<TextView>(R.id.pingTv).text.toString())
    }
}
