package com.miderex.core.proxy

import app.vpn.coroutines.logging.Http204FailLog
import app.vpn.coroutines.logging.StatusFailLog
import com.miderex.core.util.NoLog
import kotlinx.coroutines.delay
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.random.Random

class LocalProxyQosServer() {


    object NoNetworkLogger : () -> Any {
        override fun invoke() = "no out bounded network"
    }

    private suspend fun StatusJsonProbe(interval: Int): Float {
        var ret = 0f
        val start = System.currentTimeMillis()
        val httpHeader =
            "GET /status.json HTTP/1.1\r\nHost: ${proxy.host!!}\r\nUser-Agent: LightSailRuntime/${Random.nextLong(10000000)}\r\nAccept: */*\r\n\r\n"
        try {
            // packetSent is recorded before the request, so every send is matched by exactly one
            // packetOk or packetFail.
            tcpQos.packetSent()
            val result = forwardHttp(
                proxy.host!!, 800, ByteBuffer.wrap(httpHeader.toByteArray()), socks5Server
            )
            val string = String(
                result.array(), result.position(), result.limit() - result.position()
            )
            // Spaces are stripped first, so both "status": 1 and "status":1 match.
            if (string.replace(" ", "").contains("\"status\":1")) {
                tcpQos.packetOk()
                ret = 1f
            } else if (string.replace(" ", "").contains("\"status\":0")) {
                ret = 0f
                tcpQos.packetOk()
            } else {
                // Throwing sends anything that is not a status reply into the catch block, where
                // it counts as a packet failure and the score stays 0f.
                throw IllegalStateException("not a valid status json -> $string")
            }
            NoLog.e("TestQos") {
                "forwardHttp result = $string"
            }
        } catch (e: Exception) {
            tcpQos.packetFail()
            NoLog.e("TestQos", StatusFailLog, e)
        }
        // Pads each probe to a fixed period; with interval 1000 ms and 300 ms elapsed it waits 700
        // ms, and a probe slower than the interval waits 0.
        delay(max(0L, interval - (System.currentTimeMillis() - start)))
        return ret
    }

    private suspend fun Http204Probe(
        interval: Int, start: Long, threshold: Int, intervalOfInterval: Int
    ) {
        // Stagger the probe start across the interval
        val concurrent = interval.toFloat() / intervalOfInterval / 2
        delay((threshold * concurrent).toLong())
        val httpHeader =
            "GET /generate_204 HTTP/1.1\r\nHost: www.google.com\r\nUser-Agent: LightSailRuntime/${Random.nextLong(10000000)}\r\nAccept: */*\r\ncache-control: no-cache\r\n\r\n"
        try {
            tcpQos.packetSent()
            val result = forwardHttp(
                "www.google.com", 80, ByteBuffer.wrap(httpHeader.toByteArray()), socks5Server
            )
            val string = String(
                result.array(), result.position(), result.limit() - result.position()
            )
            // Any "204" in the raw response counts as success, including the body and headers, not
            // only the status line.
            if (string.contains("204")) {
                tcpQos.packetOk()
            } else {
                throw IllegalStateException("not a valid http 204 response -> $string")
            }
        } catch (e: Exception) {
            tcpQos.packetFail()
            NoLog.e("TestQos", Http204FailLog, e)
        }
        // The wait is measured from the caller's start, not from this call, so the stagger delay
        // uses up part of the interval.
        delay(max(0L, interval - (System.currentTimeMillis() - start)))
    }
}
