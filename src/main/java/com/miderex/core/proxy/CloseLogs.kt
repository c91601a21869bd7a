package com.miderex.core.proxy

/**
 * Log lines for the qos server's close: start, job joined, done.
 */
internal object CloseStartLog : () -> String {
    override fun invoke() = "close qos server"
}

internal object CloseJoinedLog : () -> String {
    override fun invoke() = "qos server start job joined"
}

internal object CloseDoneLog : () -> String {
    override fun invoke() = "qos server closed"
}
