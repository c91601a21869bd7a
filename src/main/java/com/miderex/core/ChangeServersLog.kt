/*
 * Lazily builds a log message naming the current thread when VPN servers change.
 */
package com.miderex.core

internal object ChangeServersLog : () -> Any {
    override fun invoke(): Any = "change vpn servers on thread: " + Thread.currentThread().id
}
