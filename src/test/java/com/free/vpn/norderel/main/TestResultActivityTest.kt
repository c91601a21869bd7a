package com.free.vpn.norderel.main

import android.content.Intent
import android.view.View
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.BehindTheCheck
import com.free.vpn.norderel.main.model.ConnectModel
import com.miderex.core.ShadowLocalSocket
import com.miderex.core.ShadowTunBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowLocalSocket::class])
class TestResultActivityTest {
    private val sdk = BehindTheCheck()

    @After
    fun tearDown() = sdk.close()

    // Connected, the result's speed-up waits on a rewarded ad: with none filled its button comes back.
    @Test
    fun speedUpComesBackWhenNoAdFills() {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.btnConnect).performClick()
        sdk.runUntil("connected") { ConnectModel.getInstance().state.isConnected }
        // The figures are passed as strings, the same form the speed test sends.
        val figures = Intent().putExtra(TestResultActivity.TEST_RESULT_DOWNLOAD, "12.5").putExtra(TestResultActivity.TEST_RESULT_UPLOAD, "3.1")
            .putExtra(TestResultActivity.TEST_RESULT_PING, "40").putExtra(TestResultActivity.TEST_RESULT_JITTERS, "2")
        val result = Robolectric.buildActivity(TestResultActivity::class.java, figures).setup().get()

        result.findViewById<View>(R.id.action1Layout).performClick()
        // The tap starts an ad load, which the spinner shows.
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.loadingPb).visibility)

        // With no ad filled, the spinner goes away and the button comes back.
        sdk.runUntil("load reported") { result.findViewById<View>(R.id.loadingPb).visibility == View.GONE }
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.action1Btn).visibility)
    }
}
