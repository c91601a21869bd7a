/*
 * Checks whether the SOCKS5 server accepts a TCP connection within totalMillis. It opens a
 * non-blocking channel and starts a connect, then polls finishConnect, waiting on the server
 * monitor for OP_CONNECT and 500 ms between polls. The channel is always closed at the end.
 */
package com.miderex.core.proxy

import com.miderex.core.util.NoLog
import kotlinx.coroutines.delay
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel

internal class ConnectJob(
    private val server: LocalProxyQosServer,
    private val totalMillis: Int,
) {

    /**
     * Try to connect. Return true if connect success
     */
    suspend operator fun invoke(): Boolean {
        var connected = false
        val intervalMillis = 500L
        // For example, 3000 ms gives 6 attempts; under 500 ms gives 0, so the loop is skipped and
        // false is returned.
        val attempts = totalMillis / intervalMillis.toInt()
        val start = System.currentTimeMillis()
        // If opening fails, channel stays null and every later call is skipped, so each pass only
        // delays until the attempts run out.
        var channel: SocketChannel? = kotlin.runCatching { SocketChannel.open() }.getOrNull()
        server.safeAction {
            channel?.configureBlocking(false)
            channel?.connect(server.socks5Server)
        }

        var attempt = 0
        while (attempt++ < attempts) {
            val shouldWait = try {
                connected = channel?.finishConnect() == true
                !connected
            } catch (e: Exception) {
                NoLog.e("TestQos", { "finish connect error" }, e)
                // After a failed finishConnect, the channel is closed, a fresh one is opened and
                // connecting starts over, using up one attempt.
                server.safeAction {
                    channel?.close()
                    channel = kotlin.runCatching { SocketChannel.open() }.getOrNull()
                    channel?.configureBlocking(false)
                    channel?.connect(server.socks5Server)
                }

                true
            }

            if (shouldWait) {
                channel?.let {
                    server.monitor.wait(it, SelectionKey.OP_CONNECT)
                }
            }
            // Only finishConnect sets connected, so a wakeup from the monitor alone never ends the
            // loop.
            if (!shouldWait || connected) break
            delay(intervalMillis)
        }

        NoLog.e("TestQos", { "${server.proxy.host}-${server.proxy.port} process has been created in ${System.currentTimeMillis() - start}" })
        // The channel only checked the connection.
        server.safeAction { channel?.close() }
        return connected
    }
}
