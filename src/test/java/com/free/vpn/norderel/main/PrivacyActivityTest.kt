package com.free.vpn.norderel.main

import android.view.View
import android.webkit.WebView
import com.free.vpn.norderel.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyActivityTest {

    @Test
    fun policyPageOpensInItsWebViewWithAProgressBar() {
        val activity = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.wbPrivacy)

        // The policy URL is loaded when the page is created.
        assertEquals("https://policy-site.example/privacy", shadowOf(web).lastLoadedUrl)
        assertEquals("Private Policy", activity.supportActionBar!!.title)
        val progress = activity.findViewById<View>(R.id.lyWebProgress)
        // The progress layout shows below 100 percent and hides at 100.
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, progress.visibility)
    }
}
