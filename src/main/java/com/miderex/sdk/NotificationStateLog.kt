/*
 * Reads both notification preferences at call time and joins them into one log message.
 */
package com.miderex.sdk

import app.connection.AppPrefs

internal object NotificationStateLog {
    fun message(): String {
        return "enable notification=" +
            AppPrefs.isNotificationEnabled() +
            " daemon notification=" +
            AppPrefs.isDaemonNotification()
    }
}
