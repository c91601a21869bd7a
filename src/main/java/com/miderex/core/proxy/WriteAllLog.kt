/*
 * Log-message supplier naming the data fully written to the SOCKS5 server.
 */
package com.miderex.core.proxy

private class WriteAllLog(
    private val text: String,
) : () -> Any {
    override fun invoke(): Any = "write all $text data to socks5 server"
}
