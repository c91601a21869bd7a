package app.connect.dialog

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import app.feedback.AppContextProvider
import app.feedback.FeedbackNavigator
import app.log.AppPref
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.main.FeedBackActivity
import com.norderel.feature.feedback.FeedbackFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The rating dialog as the home screen shows it: a low rating opens the feedback form, five stars
 * the store page; either records the rating.
 */
@RunWith(RobolectricTestRunner::class)
class RatingDialogTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var home: Activity

    @Before
    fun setUp() {
        // This is registered before any dialog, so a low rating has a feedback screen to open.
        FeedbackFeature.register(FeedbackNavigator(), AppContextProvider())
        home = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun rate(stars: Int): Boolean {
        var dismissed = false
        val dialog = RatingDialog(home) { dismissed = true }
        dialog.show()
        // The stars are the children of rateStarView in order: star n is child n - 1.
        dialog.findViewById<LinearLayout>(R.id.rateStarView).getChildAt(stars - 1).performClick()
        dialog.findViewById<TextView>(R.id.btnRight).performClick()
        return dismissed
    }

    @Test
    fun oneStarOpensFeedbackAndFiveStarsTheStore() {
        assertTrue(rate(1))
        // nextStartedActivity takes the intent off the queue, so the second rating sees only the
        // store intent.
        val feedback = shadowOf(app).nextStartedActivity
        assertEquals(FeedBackActivity::class.java.name, feedback.component!!.className)
        assertEquals("feedback", feedback.getStringExtra("type"))
        assertEquals("linkreport", feedback.getStringExtra("from"))
        // The rating is recorded as soon as one has been given.
        assertTrue(AppPref.hasRateDialogStar)

        assertTrue(rate(5))
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.free.fast.swift.vpn.status", store.dataString)
    }
}
