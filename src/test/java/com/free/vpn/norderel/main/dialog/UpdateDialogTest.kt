package com.free.vpn.norderel.main.dialog

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.config2.ApiUrls
import app.feedback.UpdateRequest
import com.free.vpn.norderel.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.update.UpdateChecker
import standin.StandInServer

/**
 * The home screen's update check (MainActivity.showUpdateDialogIfNeed's calls) against the stand-in
 * update service: a newer version served is offered in the update dialog, whose button opens its
 * download, and the request's callback runs once the dialog is closed.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "update-test").start(0)

    @After
    fun tearDown() {
        server.stop()
        // Reset after every test so no later test keeps pointing its requests at this server once
        // it is stopped.
        ApiUrls.localServer = null
    }

    @Test
    fun servedNewerVersionIsOfferedAndItsButtonOpensTheDownload() {
        // Set before the activity is built and the check runs, so the update request goes to this
        // test's server.
        ApiUrls.localServer = server.url()
        server.serve("/api/app/update", "{\"version_code\":99,\"title\":\"Version 2.0\",\"description\":\"Faster servers\"," +
            "\"download_url\":\"https://dl.backend.example/app-2.0.apk\"}")
        val home = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        assertTrue(UpdateChecker.isUpdateAvailable(home))
        var done = false
        val updater = UpdateChecker.getUpdater()
        updater.request = UpdateRequest().apply { page = "home"; callback = { done = true } }
        updater.getUpdater().check()
        // The dialog is shown through the main looper; idling it adds the fragment before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = home.supportFragmentManager.findFragmentByTag("update") as UpdateDialog
        val view = dialog.requireView()
        assertEquals("Version 2.0", view.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Faster servers", view.findViewById<TextView>(R.id.content).text.toString())
        // single() also requires exactly one update request. The package name must be the first
        // query parameter.
        assertTrue(server.requests.single { it.uri.startsWith("/api/app/update") }.uri.startsWith("/api/app/update?pkg=com.free.fast.swift.vpn.status"))

        view.findViewById<TextView>(R.id.button_upgrade).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val download = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("https://dl.backend.example/app-2.0.apk", download.dataString)
        // The request's callback must already have run by the time the download has been started.
        assertTrue(done)
    }

    @Test
    fun forcedUpdateSetBeforeShowingHidesTheCloseButton() {
        val home = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The force flag is set before show(), so the view reads it when it is created.
        val dialog = UpdateDialog().setTitle("Version 2.0").setForceUpdate(true)
        dialog.show(home.supportFragmentManager, "update")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.close).visibility)
        assertFalse(dialog.isCancelable)
    }
}
