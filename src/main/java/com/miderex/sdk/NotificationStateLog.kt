package com.miderex.sdk

import vpn.sdk.core.Settings

internal object NotificationStateLog {
    fun message(): String {
        // Reads both notification settings at call time for logging.
        val notification = Settings
        return "enable notification=" +
            notification.enableNotification() +
            " daemon notification=" +
            notification.daemonNotification()
    }
}
