/*
 * Lazily builds a message that records a notification setting change and the current thread id.
 */
package com.miderex.core

internal object NotificationSettingLog : () -> Any {
    override fun invoke(): Any = "change vpn notification setting: " + Thread.currentThread().id
}
