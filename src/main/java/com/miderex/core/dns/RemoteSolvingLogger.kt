package com.miderex.core.dns

import java.net.SocketAddress

/** Log message: which SOCKS5 server a query is resolved through. */
class RemoteSolvingLogger(private val server: SocketAddress) : () -> String {
    /**
     * The server is formatted with toString only when invoked.
     */
    override fun invoke() = "resolve remotely through $server"
}
