package app.connect.dialog

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The yes/no dialog as the home screen's speed-up offer shows it. */
@RunWith(RobolectricTestRunner::class)
class ConfirmDialogTest {

    @Test
    fun backKeyAnswersNo() {
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()
        val dialog = ConfirmDialog(home) { answers += it }
        dialog.show()
        dialog.onBackPressed()
        // Idling delivers any posted answer. Back must give exactly one "no".
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(false), answers)
    }
}
