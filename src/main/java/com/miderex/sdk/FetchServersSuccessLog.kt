package com.miderex.sdk

/**
 * A lazy log message, built only when the logger asks for it.
 */
object FetchServersSuccessLog : () -> String {
    override fun invoke(): String = "fetch vpn servers success"
}
