package com.free.vpn.norderel.main

import android.app.Application
import android.os.Looper
import android.view.View
import app.config.AppEnvironment
import app.log2.ConfigBuilder
import app.log2.VpnManager
import com.miderex.sdk.DemoService
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.net.NetworkRepository
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/** What the screens' tests share: the SDK set up behind the signature check, and waiting on the main looper. */
object ScreensTestSupport {
    /** install() refuses at the check (shared/PLAN.md); this does what it does after it. */
    fun installBehindTheCheck(app: Application) {
        // install() refuses here, and any exception it throws is dropped; the lines below complete
        // what it leaves undone.
        runCatching { VpnManager.install(app, DemoService::class.java, ConfigBuilder()) }
        // Sets the private installed flag by reflection, so that later calls treat the SDK as set
        // up.
        VpnManager::class.java.getDeclaredField("installed").apply { isAccessible = true }
            .let { (it.get(VpnManager) as AtomicBoolean).set(true) }
        AppEnvironment.getInstance().attachContext(app).initPreferences(app)
        // Called only to create the singleton.
        NetworkRepository.getInstance()
        VpnRepository.getInstance().setVpnServiceClassFromClass(DemoService::class.java)
    }

    fun runUntil(what: String, done: () -> Boolean) {
        // Waits up to 20 s and fails with the given message; each round idles the main looper 20
        // ms and then sleeps 20 ms.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue(what, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Lays a list out on a tall screen, so every row has its view. */
    fun layOut(view: View) {
        // 1080 by 4000 pixels, tall enough that every row of the lists used here is laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
    }
}
