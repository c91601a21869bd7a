package com.free.vpn.norderel.main

import android.view.View
import android.widget.EditText
import ads.network.NetConfigManager
import app.log.AppPref
import app.sdk.kit.stats.proxy.ServiceLocator
import com.free.vpn.norderel.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * Fills the newest dialog's password field and presses OK; these ids come from the
     * com.free.vpn.shoora R class, not this app's.
     */
    private fun enterPassword(password: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(com.free.vpn.shoora.R.id.pwdEt).setText(password)
        dialog.findViewById<View>(com.free.vpn.shoora.R.id.btnOk).performClick()
    }

    @Test
    fun quickTapsAndTheDeveloperPasswordTurnDeveloperModeOnForLaterVisits() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val debugLayout = activity.findViewById<View>(R.id.debugLayout)
        assertEquals(View.GONE, debugLayout.visibility)
        val entry = activity.findViewById<View>(R.id.viewDeveloper)

        // Ten taps bring up the password dialog; a wrong password leaves developer mode off and
        // the debug layout hidden.
        repeat(10) { entry.performClick() }
        enterPassword("wrong")
        assertFalse(AppPref.developerMode)
        assertEquals(View.GONE, debugLayout.visibility)

        // After the refused password, a single further tap brings the dialog back.
        entry.performClick()
        enterPassword("jiji")

        assertTrue(AppPref.developerMode)
        assertEquals(View.VISIBLE, debugLayout.visibility)
        // A fresh activity reads the stored flag, so the debug layout stays visible on later
        // visits.
        val again = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.debugLayout).visibility)
    }

    @Test
    fun developerBucketAndCountryAreStoredAsWritten() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

        activity.findViewById<EditText>(R.id.bucketEt).setText("7")
        activity.findViewById<View>(R.id.bucketBtn).performClick()
        activity.findViewById<EditText>(R.id.countryEt).setText("DE")
        activity.findViewById<View>(R.id.countryBtn).performClick()

        // The bucket is stored as the typed text and also parsed to the Int that the network
        // config holds.
        assertEquals("7", AppPref.developerBucket)
        assertEquals(7, ServiceLocator.get(NetConfigManager::class.java)!!.config!!.debugBucketId)
        assertEquals("DE", AppPref.developerCountry)
    }
}
