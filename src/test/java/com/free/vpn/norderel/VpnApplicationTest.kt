package com.free.vpn.norderel

import com.free.vpn.norderel.main.PrivacyActivity
import com.free.vpn.norderel.main.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnApplicationTest {

    @Test
    fun comingBackFromTheBackgroundOpensTheSplashAgain() {
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(PrivacyActivity::class.java).setup()
        page.pause().stop()
        // Pausing and stopping alone must start nothing; the splash is started only when the page
        // comes back.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        page.restart()
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        // The relaunched splash carries a "data" extra; only its presence is checked, not its
        // value.
        assertTrue(splash.hasExtra("data"))
    }
}
