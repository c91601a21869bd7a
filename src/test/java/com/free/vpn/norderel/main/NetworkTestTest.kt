package com.free.vpn.norderel.main

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.config2.ApiUrls
import com.free.fast.swift.vpn.status.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.time.Duration

/**
 * The network test page as the home screen opens it (startForResult): its four checks in order,
 * the web checks against the stand-in server, and the result handed back.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkTestTest {
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "network-test").start(0)
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test points ApiUrls.localServer at this server and clears it afterwards.
        ApiUrls.localServer = server.url()
    }

    @After
    fun tearDown() {
        // Cleared so that no later test reaches a server that has been stopped.
        ApiUrls.localServer = null
    }

    /**
     * Polls the main looper in 100 ms steps for up to 30 s; the short sleep lets other threads
     * move on between steps.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Opens the page for a result, runs the checks and returns the screen with its results. */
    private fun runChecks(): NetworkTestActivity {
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        NetworkTestActivity.startForResult(home)
        val started = shadowOf(home).nextStartedActivityForResult
        // The page must be started for a result under its own request code.
        assertEquals(NetworkTestActivity.REQUEST_CODE, started.requestCode)
        // Robolectric logs the start in the plain queue too; the FIX check below reads that queue
        assertEquals(started.intent.component, shadowOf(home).nextStartedActivity.component)
        val controller = Robolectric.buildActivity(NetworkTestActivity::class.java, started.intent)
        // Gives the page a calling activity, as it has when the home screen starts it for a
        // result.
        shadowOf(controller.get()).setCallingActivity(ComponentName(app, Activity::class.java))
        val activity = controller.setup().get()
        // The first tap brings up the start button, and the second starts the checks.
        activity.findViewById<View>(R.id.networkTestLayout).performClick()
        idleUntil { activity.findViewById<View>(R.id.buttonLayout).isShown }
        activity.findViewById<View>(R.id.buttonLayout).performClick()
        // The result button becomes visible only once the checks have ended.
        idleUntil { activity.findViewById<View>(R.id.btnResult).visibility == View.VISIBLE }
        return activity
    }

    /**
     * A row counts as passed when its image was built from ic_select.
     */
    private fun NetworkTestActivity.passed(row: Int) =
        shadowOf(findViewById<ImageView>(row).drawable).createdFromResId == R.drawable.ic_select

    @Test
    fun checksRunInOrderAndFixHandsBackTheResult() {
        val activity = runChecks()

        assertTrue(activity.passed(R.id.imageResult1)) // the device network
        assertTrue(!activity.passed(R.id.imageResult2)) // no server chosen yet
        assertTrue(activity.passed(R.id.imageResult3))
        assertTrue(activity.passed(R.id.imageResult4))
        assertEquals(listOf("/www.google.com", "/www.facebook.com"), server.requests.map { it.uri }.filter { it.startsWith("/www.") })

        val fix = activity.findViewById<TextView>(R.id.btnResult)
        assertEquals("FIX", fix.text)
        fix.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(NetworkTestActivity.RESULT_FIX,
            shadowOf(activity).resultIntent.getIntExtra(NetworkTestActivity.EXTRA_RESULT, 0))
        // the home screen that waits for the result does the fix itself
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun webChecksFailWithTheStandInStopped() {
        // With the server stopped, rows 3 and 4 fail and the fail layout shows, while the device
        // network row still passes.
        server.stop()
        val activity = runChecks()

        assertTrue(activity.passed(R.id.imageResult1))
        assertTrue(!activity.passed(R.id.imageResult3))
        assertTrue(!activity.passed(R.id.imageResult4))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutFail).visibility)
    }

    @Test
    fun leavingBeforeTheChecksStartClosesQuietly() {
        // left during the start button's fade, then in the short wait after it
        for (wait in listOf(0L, 100L)) {
            val controller = Robolectric.buildActivity(NetworkTestActivity::class.java).setup()
            val activity = controller.get()
            activity.findViewById<View>(R.id.networkTestLayout).performClick()
            idleUntil { activity.findViewById<View>(R.id.buttonLayout).isShown }
            activity.findViewById<View>(R.id.buttonLayout).performClick()
            if (wait > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait))
            // Destroying the page must not fail when its pending callbacks fire; the idle second
            // below lets them run.
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        }
    }
}
