package com.free.vpn.norderel.main

import android.os.Looper
import android.view.View
import app.common.InitHelper
import app.log.AppPref
import com.free.fast.swift.vpn.status.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// A sandbox of its own (its instrumentation differs), so no earlier test's SDK state carries over: the SDK's
// install runs once a process, and a test behind the check leaves it done.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.free.vpn.norderel.main"])
class SplashActivityTest {
    @Test
    fun launcherSplashReportsTheInitErrorWhileTheCheckRefuses() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Half a second lets the splash bring up the guide before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // a first start shows the welcome guide, which goes on with its Enter button
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.newUserLayout).visibility)
        splash.findViewById<View>(R.id.enterTv).performClick()

        val end = System.currentTimeMillis() + 30_000
        // The loop itself does not fail on timeout; the assertion after it decides.
        while (!splash.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
        assertTrue(splash.isFinishing)
        assertEquals("Vpn init error, please reopen the app and try again", ShadowToast.getTextOfLatestToast())
        // the main screen is not opened
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun returningUsersSplashReportsTheInitErrorOnce() {
        AppPref.needShowNewUserGuide = false
        // Waits until InitHelper.getVpnStatus() leaves 0, so the splash meets the finished init at
        // once.
        ScreensTestSupport.runUntil("vpn sdk init ended") { InitHelper.getVpnStatus() != 0 }

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Five seconds covers the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(splash.isFinishing)
        // the splash delay runs its callback once
        assertEquals(1, ShadowToast.shownToastCount())
        // Restored so later tests in this sandbox see the first-start guide; it is skipped if an
        // assertion above fails.
        AppPref.needShowNewUserGuide = true
    }
}
