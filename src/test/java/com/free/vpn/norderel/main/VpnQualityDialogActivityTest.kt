package com.free.vpn.norderel.main

import android.os.Looper
import android.view.View
import com.free.vpn.norderel.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VpnQualityDialogActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theRelayOpensTheDialogWhoseCheckOpensTheMainScreenAfterTheHold() {
        val relay = Robolectric.buildActivity(VpnQualityOnePixDialogActivity::class.java).setup().get()
        // The relay finishes at once, after starting the dialog activity.
        assertTrue(relay.isFinishing)
        val opened = shadowOf(relay).nextStartedActivity
        assertEquals(VpnQualityDialogActivity::class.java.name, opened.component!!.className)

        val dialog = Robolectric.buildActivity(VpnQualityDialogActivity::class.java, opened).setup().get()
        // Creating the dialog broadcasts "dialog_create" to the service receiver.
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "com.free.vpn.norderel.VPN_SERVICE_RECEIVER" && it.getStringExtra("key_cmd") == "dialog_create"
        })
        val check = dialog.findViewById<View>(R.id.btnCheck)
        check.performClick()
        // within the hold time a tap does nothing
        assertFalse(dialog.isFinishing)

        // Both the real clock and the looper move on 600 ms, so the hold is over whichever clock
        // measures it.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        check.performClick()

        assertTrue(dialog.isFinishing)
        val main = shadowOf(dialog).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("check", main.action)
    }
}
