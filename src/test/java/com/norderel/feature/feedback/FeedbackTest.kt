package com.norderel.feature.feedback

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import app.config2.ApiUrls
import app.feedback.AppContextProvider
import app.feedback.FeedbackNavigator
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.main.FeedBackActivity
import com.norderel.feature.feedback.network.FeedbackNetworkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File

/**
 * The feedback form as the FAQ screen opens it, posting to the stand-in feedback service.
 */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "feedback-test").start(0)
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ApiUrls.localServer = server.url()
        val logDir = File(app.filesDir, "log").apply { mkdirs() }
        File(logDir, "app.log").writeText("connected\n")
        // what InitHelper.initFeedback does
        FeedbackNetworkManager.init("https://api.backend.example", "/api/feedback/feedback/add_feedback",
            "/sapi/media/mw/upload_tmp", logDir.absolutePath)
        FeedbackFeature.register(FeedbackNavigator(), AppContextProvider())
    }

    @After
    fun tearDown() {
        server.stop()
        ApiUrls.localServer = null
    }

    /** The FAQ screen as FeedbackNavigator.openFaq starts it, then its button to the form. */
    private fun openForm(): FeedBackActivity {
        val faq = Intent(app, FeedBackActivity::class.java).putExtra("from", "settings").putExtra("type", "faq")
        val faqActivity = Robolectric.buildActivity(FeedBackActivity::class.java, faq).setup().get()
        faqActivity.findViewById<TextView>(R.id.faqFeedback).performClick()
        val form = shadowOf(app).nextStartedActivity
        assertEquals("feedback", form.getStringExtra("type"))
        return Robolectric.buildActivity(FeedBackActivity::class.java, form).setup().get()
    }

    @Test
    fun entryWithTextAndContactIsPostedWithItsLogs() {
        val form = openForm()
        form.findViewById<EditText>(R.id.feedbackContent).setText("Cannot connect in the morning")
        form.findViewById<EditText>(R.id.feedbackContact).setText("user@mail.example")
        form.findViewById<TextView>(R.id.feedbackSend).performClick()

        val end = System.currentTimeMillis() + 10_000
        while (!form.isFinishing) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val (upload, put, add) = feedbackRequests()
        assertEquals("/sapi/media/mw/upload_tmp", upload.uri)
        assertTrue(upload.host.startsWith("api.backend.example"))
        assertEquals("PUT", put.method)
        assertEquals("/put/log-1.zip", put.uri)
        assertTrue(put.host.startsWith("upload.backend.example"))
        assertTrue(put.body.contains("app.log"))
        assertEquals("/api/feedback/feedback/add_feedback", add.uri)
        assertTrue(add.body, add.body.contains("content=Cannot%20connect%20in%20the%20morning"))
        assertTrue(add.body.contains("contact=user%40mail.example"))
        assertTrue(add.body.contains("from=settings"))
        assertTrue(add.body.contains("file=log-1.zip"))
        assertEquals(app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast())
    }

    /** What the server got, less the app's own start-up stats and remote config. */
    private fun feedbackRequests() = server.requests.filter { it.uri != "/api/log/addlogs" && !it.uri.startsWith("/api/appconfig/") }

    @Test
    fun emptyEntryIsRefused() {
        val form = openForm()
        form.findViewById<EditText>(R.id.feedbackContent).setText("   ")
        form.findViewById<EditText>(R.id.feedbackContact).setText("user@mail.example")
        form.findViewById<TextView>(R.id.feedbackSend).performClick()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(feedbackRequests().isEmpty())
        assertFalse(form.isFinishing)
    }
}
