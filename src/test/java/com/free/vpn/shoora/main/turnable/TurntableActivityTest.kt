package com.free.vpn.shoora.main.turnable

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.core.module.account.local.Prefs
import app.core.module.account.local.credit
import com.free.fast.swift.vpn.status.R
import com.norderel.feature.turntable.viewmodel.TurntableViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The lucky wheel as the screen runs it with its view model: where spins stop, what they pay and
 * how many a day are allowed.
 */
@RunWith(RobolectricTestRunner::class)
class TurntableActivityTest {

    private fun open() = Robolectric.buildActivity(TurntableActivity::class.java).setup().get()

    private fun TurntableActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // The pointer starts a spin of rotate_duration (10 s); the slot the wheel shows at the top,
    // 45 degrees a slot, as an index.
    private fun TurntableActivity.spin(): Int {
        findViewById<View>(R.id.btn_pointer).performClick()
        // One second past rotate_duration, so the animation has ended and its end callbacks have
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val rotation = findViewById<View>(R.id.img_wheel).rotation
        // Example: a rotation of 990 degrees rounds to 22 slots, and floorMod(-22, 8) = 2.
        // floorMod keeps the index in 0..7 for any number of whole turns and for negative
        // rotations.
        return Math.floorMod(-Math.round(rotation / 45f), 8)
    }

    private fun latestDialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text.toString()

    @Test
    fun firstSpinsStopOnTheScriptedSlotsThenTheLuckyBagAndAddTheirCredits() {
        val activity = open()
        assertEquals("0", activity.text(R.id.tv_credits))

        // new_user_coins "2,5,7,2,3": slot 2 pays 100, slot 5 pays 50
        assertEquals(2, activity.spin())
        assertEquals("100", activity.text(R.id.tv_credits))
        assertEquals("+100 credits", latestDialogText())
        assertEquals(5, activity.spin())
        assertEquals("150", activity.text(R.id.tv_credits))

        // the third spin is the lucky bag's (slot 6), which pays no credits
        assertEquals(6, activity.spin())
        assertEquals("150", activity.text(R.id.tv_credits))
        assertEquals(activity.getString(R.string.lucky_bag), latestDialogText())
        assertEquals(150, credit.credits)
        // Fifteen a day minus the three spins made here leaves 12.
        assertEquals("Spins left today: 12", activity.text(R.id.remain_count))
    }

    @Test
    fun aSpinPastTheDailyLimitIsRefusedUntilExtraSpinsAreGiven() {
        // The whole daily allowance of 15 is used. A lastRotateTime of now keeps those spins
        // counted as today's.
        credit.rotateCount = 15
        credit.lastRotateTime = System.currentTimeMillis()
        val activity = open()
        assertEquals("Spins left today: 0", activity.text(R.id.remain_count))

        val wheel = activity.findViewById<View>(R.id.img_wheel)
        activity.spin()
        // A refused spin never starts the animation, so the wheel stays at 0 and the count stays
        // at 15.
        assertEquals(0f, wheel.rotation)
        assertEquals(15, credit.rotateCount)
        assertEquals("0", activity.text(R.id.tv_credits))
        assertEquals(activity.getString(R.string.reach_limit_content), latestDialogText())

        ViewModelProvider(activity).get(TurntableViewModel::class.java).addExtraRotateCount(1)
        // One extra spin lets the 16th go ahead. As the first paid spin, it stops on slot 2 and
        // pays 100.
        assertEquals(2, activity.spin())
        assertEquals(16, credit.rotateCount)
        assertEquals("100", activity.text(R.id.tv_credits))
    }

    // The invite list is read on the IO dispatcher; waits for what it posts back.
    private fun TurntableActivity.awaitText(id: Int, expected: String) {
        // Up to 100 rounds of 20 ms, about 2 s. The final assert then reports the text actually
        // shown.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (text(id) == expected) return
            Thread.sleep(20)
        }
        assertEquals(expected, text(id))
    }

    @Test
    fun eachNewInviteEarns1000CreditsOnce() {
        // two friends kept by the account's invite list
        Prefs.putInt("invites", 2)
        // Two invites at 1000 credits each.
        open().awaitText(R.id.tv_credits, "2000")

        // the same invites read again pay nothing
        val again = open()
        // About half a second of idling gives any late credit time to arrive; the asserts then
        // show that none did.
        repeat(25) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Friends invited: 2", again.text(R.id.tv_success_invited))
        assertEquals("2000", again.text(R.id.tv_credits))
        assertEquals(2000, credit.credits)
    }
}
