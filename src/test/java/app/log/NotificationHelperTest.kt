package app.log

import android.app.NotificationManager
import android.content.Context
import badge.ServiceBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The status notification shows, opening the app, and clears. */
@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theConnectedNotificationShowsAndClears() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        NotificationHelper.startForeground(app, 4097)

        val notification = shadowOf(manager).getNotification(4097)
        assertEquals("norderel", notification.channelId)
        assertEquals("Disconnected", shadowOf(notification).contentTitle)
        assertTrue(notification.contentIntent.isImmutable)
        assertEquals(1, ServiceBridge.badgeCount)

        NotificationHelper.stopForeground(app)

        assertEquals(0, shadowOf(manager).size())
        assertEquals(0, ServiceBridge.badgeCount)
    }
}
