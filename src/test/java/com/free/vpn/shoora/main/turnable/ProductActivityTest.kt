package com.free.vpn.shoora.main.turnable

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.module.account.local.credit
import app.packages.PremiumUseUtils
import app.turntable.TurntableFeature
import com.free.fast.swift.vpn.status.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sdk.turntable.Turntable

/**
 * Credits bought VIP connections with, through the wheel's delegate, as the server list then
 * checks them (PremiumUseUtils.isPremiumAvailable decides a premium server's connect).
 */
@RunWith(RobolectricTestRunner::class)
class ProductActivityTest {

    @Test
    fun redeemingCreditsForAProductAddsVipTimeThatTheServerListHonours() {
        // what InitHelper.initAfterActivation does for the wheel
        Turntable.init(TurntableFeature())
        // Drains any VIP time left by earlier tests, so the last check can prove exactly one
        // connection was added.
        while (PremiumUseUtils.isPremiumAvailable()) {
            PremiumUseUtils.consumePremiumTime()
        }
        // 300 covers x1 (100); the 200 left after it is short of x5's 450.
        credit.credits = 300
        val activity = Robolectric.buildActivity(ProductActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val products = activity.findViewById<RecyclerView>(R.id.products_list)

        // x1 for 100 credits, confirmed
        products.getChildAt(0).findViewById<View>(R.id.btn_redeem).performClick()
        // The redeem button only opens a confirm dialog; credits change after its action button is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(200, credit.credits)
        assertEquals("200", activity.findViewById<TextView>(R.id.tv_credits).text.toString())
        assertTrue(PremiumUseUtils.isPremiumAvailable())
        assertEquals(activity.getString(R.string.redeem_vip_success), ShadowToast.getTextOfLatestToast())

        // x5 costs 450, more than is left: refused before any confirm
        val dialog = ShadowDialog.getLatestDialog()
        products.getChildAt(2).findViewById<View>(R.id.btn_redeem).performClick()
        // The same dialog object as before means no new confirm dialog was shown.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        assertEquals(200, credit.credits)

        // exactly one VIP connection was added
        PremiumUseUtils.consumePremiumTime()
        assertFalse(PremiumUseUtils.isPremiumAvailable())
    }
}
