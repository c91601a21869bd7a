/*
 * Counts UDP requests sent, answered OK and failed for one host:port, and derives lifetime and
 * recent-window error and drop rates. packetSent, packetOk and packetFail bump atomic counters at
 * once. When maxLruSize is not 1 and a requestID is given, each also launches a coroutine that
 * waits 3 seconds and then, under lock, either appends a window entry with status 0 or sets an
 * existing entry to 1 (fail) or 2 (ok). The window keeps at most maxLruSize entries by evicting
 * the oldest, and the windowed getters read these statuses.
 */
package com.miderex.core.dns

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Qos(
    val host: String,
    val port: Int,
    val maxLruSize: Int = 1
) {
//    SENT, OK, FAIL
    var udpSent = AtomicInteger(0)
    var udpOk = AtomicInteger(0)
    var udpFail = AtomicInteger(0)

    /**
     * Bounded to maxLruSize, so packetSent must evict before offering or the offer returns false.
     */
    var cache = LinkedBlockingDeque<MyPair>(maxLruSize)

    inner class MyPair(val first: Long, var status: Int)

    fun end(): String {
        // Example: sent 10, ok 7, fail 1 gives error_rate 1/8 = 0.125 and drop_rate 3/10 = 0.3.
        return "$host:$port -> total_sent: ${udpSent.get()}, received: ${udpOk.get() + udpFail.get()} fail: ${udpFail.get()} error_rate: ${udpFail.get().toFloat() / max(udpFail.get() + udpOk.get(), 1)} drop_rate: ${(udpSent.get() - udpOk.get()).toFloat() / max(udpSent.get(), 1)}"
    }

//    FAIL/(OK+FAIL) ~ error rate
    fun getErrorRate(): Float {
        return udpFail.get().toFloat() / max(udpFail.get() + udpOk.get(), 1)
    }

//    (SENT-OK) of last maxLruSize requests ~ lru drop rate
//    (SENT-OK) of last maxLruSize requests / last maxLruSize requests
    fun getLruDropRate(): Float {
        if (maxLruSize == 1) throw IllegalStateException("getLruDropRate is not supported when maxLruSize == 1")
        // With maxLruSize 10, fewer than 5 entries returns 0.
        if (cache.size < maxLruSize / 2) return 0f //cache is less than half full, report no drops yet

        synchronized(lock) {
            val lastMaxLRUTotal = cache.size.toFloat()

            // Entries still pending (0) and failed (1) both count as drops here.
            val lastMaxLRUDrop = lastMaxLRUTotal - cache.filter { it.status == 2 }.size

            return lastMaxLRUDrop / lastMaxLRUTotal
        }
    }

//    FAIL/(OK+FAIL) of last maxLruSize requests ~ lru error rate
//    FAIL of last maxLruSize request / (OK+FAIL) of last maxLruSize request
    fun getLruErrorRate(): Float {
        if (maxLruSize == 1) throw IllegalStateException("getLruErrorRate is not supported when maxLruSize == 1")
        if (cache.size < maxLruSize / 2) return 0f //cache is less than half full, report no errors yet

        synchronized(lock) {
            val lastMaxLRUFail = cache.filter { it.status == 1 }.size

            val lastMaxLRUOK = cache.filter { it.status == 2 }.size
            val lastMaxLRUFailTotal = lastMaxLRUFail + lastMaxLRUOK

            // max(…, 1) keeps the divisor nonzero when every entry is still pending.
            return lastMaxLRUFail.toFloat() / max(lastMaxLRUFailTotal, 1)
        }
    }

//    (SENT-OK)/SENT ~ total rate
    fun getTotalDropRate(): Float {
        return (udpSent.get() - udpOk.get()).toFloat() / max(udpSent.get(), 1)
    }

    fun packetFail(requestID: Long = -1) {
        udpFail.incrementAndGet()

        // The default -1 means counters only, with no window entry.
        if (maxLruSize != 1 && requestID != -1L) {
            GlobalScope.launch {
                delay(3000)
                synchronized(lock) {
                    // Does nothing if the entry was already evicted or not yet added.
                    cache.firstOrNull { it.first == requestID }?.status = 1
                }
            }
        }
    }

    fun packetOk(requestID: Long = -1) {
        udpOk.incrementAndGet()

        if (maxLruSize != 1 && requestID != -1L) {
            GlobalScope.launch {
                delay(3000)
                synchronized(lock) {
                    cache.firstOrNull { it.first == requestID }?.status = 2
                }
            }
        }
    }

    val lock = Object()
    fun packetSent(requestID: Long = -1) {
        udpSent.incrementAndGet()

        if (maxLruSize != 1 && requestID != -1L) {
            GlobalScope.launch {
                delay(3000)
                synchronized(lock) {
                    // Drops the oldest entry so the window keeps only the latest maxLruSize
                    // requests.
                    if (cache.size >= maxLruSize) {
                        cache.pollFirst()
                    }
                    cache.offer(MyPair(requestID, 0))
                }
            }
        }
    }
}
