package com.free.vpn.norderel.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.recyclerview.widget.RecyclerView
import app.log.AppPref
import com.free.vpn.norderel.R
import com.free.vpn.norderel.main.ScreensTestSupport.layOut
import com.free.vpn.norderel.main.ScreensTestSupport.runUntil
import com.free.vpn.norderel.main.model.AppProxyModel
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

@RunWith(RobolectricTestRunner::class)
class AppProxyActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Six packages, one more than the five that saving requires.
     */
    private val apps = (0 until 6).map { "org.example.app$it" }

    @Before
    fun setUp() {
        ScreensTestSupport.installBehindTheCheck(app)
        val pm = shadowOf(app.packageManager)
        apps.forEachIndexed { i, name ->
            pm.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply {
                    packageName = name
                    // Labels run from "App A" to "App F", so title order matches the index in the
                    // list.
                    nonLocalizedLabel = "App ${'A' + i}"
                }
            })
            pm.addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Main" } })
        }
        val model = AppProxyModel.getInstance()
        model.loadAppInfos()
        // Waiting until all six are loaded keeps the screen from opening with a partial list.
        runUntil("apps loaded") { model.allAppData.value?.size == apps.size }
    }

    @Test
    fun saveNeedsFiveAppsAndHandsTheUnselectedOnesToTheVpn() {
        val activity = Robolectric.buildActivity(AppProxyActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Lays out the list so every row has a view holder to click.
        layOut(list)
        // rows in title order, all selected: no app is kept off the VPN yet
        fun tap(row: Int) = list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // Unselecting rows 0 and 1 leaves four selected, below the minimum of five.
        tap(0)
        tap(1)

        activity.findViewById<android.view.View>(R.id.btnSave).performClick()

        assertEquals("Please select at least 5 apps", ShadowToast.getTextOfLatestToast())
        // A refused save stores nothing and keeps the screen open.
        assertTrue(AppPref.noProxyAppSet.isEmpty())
        assertFalse(activity.isFinishing)

        // Reselecting row 1 makes five selected; only app0 stays unselected and so is kept off the
        // VPN.
        tap(1)
        activity.findViewById<android.view.View>(R.id.btnSave).performClick()

        assertEquals(setOf(apps[0]), AppPref.noProxyAppSet)
        // Drains every started service and keeps the last settings change, since other services
        // may have been started before it.
        val sent = generateSequence { shadowOf(app).nextStartedService }
            .last { it.action == "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS" }
        assertEquals(arrayListOf(apps[0]), sent.getStringArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS"))
        runUntil("closed") { activity.isFinishing }
    }
}
