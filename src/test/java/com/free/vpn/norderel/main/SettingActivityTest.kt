package com.free.vpn.norderel.main

import android.widget.ImageView
import app.log.AppPref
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

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificationSwitchIsStoredReadBackAndTurnsTheVpnNotificationOff() {
        // The SDK must be set up for the switch to send its change to the VPN service.
        ScreensTestSupport.installBehindTheCheck(app)
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switch = activity.findViewById<ImageView>(R.id.imageNotificationSwitch)
        // Notifications start out on.
        assertTrue(switch.isSelected)

        switch.performClick()

        assertFalse(AppPref.notificationSwitch)
        // Drains the queue of started services and takes the last intent, the one the switch sent.
        val sent = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals("com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS", sent.action)
        assertFalse(sent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true))
        // A new screen reads the stored flag back, so the switch shows off.
        val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertFalse(again.findViewById<ImageView>(R.id.imageNotificationSwitch).isSelected)
    }
}
