package com.free.vpn.norderel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.free.fast.swift.vpn.status.R
import com.miderex.core.ShadowLocalSocket
import com.miderex.core.ShadowTunBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The README's start command (not one of the tests: run by name). Starts the app as Android would,
 * under Robolectric: the manifest's Application, then its launcher activity, following each screen
 * a screen starts; saves a PNG of each screen under target/start/ and prints the screens and
 * toasts. With -Dstart.behindTheCheck=true it first gets behind the signature check, as the tests
 * do, so the splash goes on to the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowTunBuilder::class, ShadowLocalSocket::class])
class AppStart {
    @Test
    fun start() {
        val behind = if (System.getProperty("start.behindTheCheck") == "true") BehindTheCheck() else null
        val app = RuntimeEnvironment.getApplication()
        val out = File("target/start").apply { mkdirs() }
        println("application: ${app.javaClass.name}")
        var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var current: Activity? = null
        var shownAt = 0L
        var saved = false
        var toast: String? = null
        var count = 0
        val end = System.currentTimeMillis() + 60_000
        try {
            while (System.currentTimeMillis() < end) {
                next?.let { intent ->
                    val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                    current = Robolectric.buildActivity(cls, intent).setup().get()
                    println("screen: ${cls.name}")
                    shownAt = System.currentTimeMillis()
                    saved = false
                    next = null
                }
                behind?.pump()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(20)
                val screen = current ?: break
                if (!saved && System.currentTimeMillis() - shownAt > 1500) {
                    saved = true
                    save(screen, File(out, "${++count}-${screen.javaClass.simpleName}.png"))
                    // a first start's welcome guide goes on with its Enter button, as a user goes on
                    screen.findViewById<View>(R.id.enterTv)?.takeIf { it.isShown }?.performClick()
                }
                // after the Enter button too, whose screen may show a toast and close at once
                ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let {
                    toast = it
                    println("toast: $it")
                }
                next = shadowOf(app).nextStartedActivity?.takeIf { it.component != null }
                if (next == null && screen.isFinishing) break
                // the last screen, shown and saved, that hands on to no other
                if (next == null && saved && System.currentTimeMillis() - shownAt > 5000) break
            }
        } finally {
            behind?.close()
        }
    }

    private fun save(activity: Activity, file: File) {
        val root = activity.window.decorView
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved: ${file.path}")
    }
}
