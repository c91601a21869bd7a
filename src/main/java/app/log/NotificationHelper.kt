/*
 * Shows and removes the status notification for the VPN connection, together with an app badge
 * count. startForeground sets the badge to 1 through ServiceBridge and, on Android 8.0 and later,
 * posts the notification. stopForeground removes the badge and, on those versions, cancels it.
 * Posting and cancelling both use id 4097, so the two calls act on the same notification. The
 * title reflects ConnectModel's connected state at the moment the notification is built.
 */
package app.log

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import badge.ServiceBridge
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.main.MainActivity
import com.free.vpn.norderel.main.model.ConnectModel
import java.lang.reflect.Field
import java.lang.reflect.Method

object NotificationHelper {

    /**
     * Below Android 8.0 only the badge is applied, because showConnectedNotification and the
     * channel it needs both require API 26.
     */
    fun startForeground(context: Context, notificationId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceBridge.applyBadgeCount(context, 1)
            showConnectedNotification(context)
        } else {
            ServiceBridge.applyBadgeCount(context, 1)
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun showConnectedNotification(context: Context) {
        val notificationManager = NotificationManagerCompat.from(context)
        // The channel must exist before posting on Android 8.0 and later. Creating a channel whose
        // id already exists does not add a second one, so doing this on every post is fine.
        createNotificationChannel(notificationManager)
        // This channel id must match the id created in createNotificationChannel, or the
        // notification is not shown on Android 8.0 and later.
        val builder = NotificationCompat.Builder(context, "norderel")
        builder.setSmallIcon(R.mipmap.app_icon_small)
            .setDefaults(8)
            .setAutoCancel(true)
            .setSound(null)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 0,
                    Intent(context, MainActivity::class.java),
                    // Android 12 and later refuse a PendingIntent without a mutability flag.
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setContentTitle(
                if (ConnectModel.INSTANCE.state.isConnected) "Connected" else "Disconnected"
            )
            .setContentText("Click here to open")
        val notification = builder.build()
        // Applied after build() because it edits the built Notification object rather than the
        // builder.
        setBadgeCount(notification)
        // Posting again with the same id replaces the earlier notification, so repeated calls
        // refresh the title instead of stacking new entries.
        notificationManager.notify(4097, notification)
    }

    fun stopForeground(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceBridge.removeBadgeCount(context)
            cancelNotification(context)
        } else {
            ServiceBridge.removeBadgeCount(context)
        }
    }

    fun cancelNotification(context: Context) {
        val notificationManager = NotificationManagerCompat.from(context)
        // Uses the same id as showConnectedNotification; cancelling when nothing is shown has no
        // effect.
        notificationManager.cancel(4097)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createNotificationChannel(notificationManager: NotificationManagerCompat) {
        // IMPORTANCE_MIN keeps the notification out of the status bar. The lights, badge and sound
        // settings take effect only when the channel is first created; later calls cannot change
        // them.
        val mChannel = NotificationChannel(
            "norderel", "com.free.vpn",
            NotificationManager.IMPORTANCE_MIN
        )
        mChannel.enableLights(true)
        mChannel.lightColor = Color.RED
        mChannel.setShowBadge(true)
        mChannel.setSound(null, null)
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * Returns the same notification it received. On Xiaomi and Redmi brands it is changed in
     * place; on any other brand it is returned untouched.
     */
    fun setBadgeCount(notification: Notification): Notification {
        // Build.BRAND is lowercased before comparing, so "Xiaomi" and "XIAOMI" both match.
        if (!(Build.BRAND.toLowerCase() == "xiaomi"
                || Build.BRAND.toLowerCase() == "redmi")
        ) {
            return notification
        }

        // Xiaomi and Redmi devices keep the message count on a hidden extraNotification object
        try {
            val field: Field = notification.javaClass.getDeclaredField("extraNotification")
            val extraNotification = field.get(notification)

            val method: Method = extraNotification.javaClass.getDeclaredMethod(
                "setMessageCount",
                Int::class.java
            )
            // The message count is 1, as the badge count startForeground applies.
            method.invoke(extraNotification, 1)
        } catch (e: Exception) {
            // Any reflection failure, such as a missing field or method on this system, is
            // printed. The notification is still returned and posted without the count.
            e.printStackTrace()
        }
        return notification
    }
}
