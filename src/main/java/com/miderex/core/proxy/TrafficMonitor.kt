package com.miderex.core.proxy

import android.content.Context
import android.net.VpnService
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.DynamicConfig
import com.miderex.core.util.NoLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Follows the traffic ss-local counts: its stats file (-S, DynamicConfig.getAnalysePath) holds the
 * bytes sent and received so far as two little-endian 64-bit numbers. Rates are per second.
 */
class TrafficMonitor(private val context: Context, private val vpnService: VpnService) : Startable {
    private val traffic = Traffic()
    /**
     * Milliseconds of the last successful read. Rates are measured against it.
     */
    private var lastTime = 0L
    private var dirty = false
    private var job: Job? = null

    override fun start() {
        lastTime = System.currentTimeMillis()
        // Samples once a second until close cancels the job.
        job = GlobalScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(1000)
                update()
            }
        }
    }

    /**
     * Null when the file is missing, unreadable or holds fewer than 16 bytes; update then keeps
     * the last figures.
     */
    private fun readTotals(): Pair<Long, Long>? = try {
        RandomAccessFile(DynamicConfig.getAnalysePath(context), "r").use { file ->
            if (file.length() < 16) null else {
                val bytes = ByteArray(16)
                file.readFully(bytes)
                val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                Pair(buffer.getLong(0), buffer.getLong(8))
            }
        }
    } catch (e: IOException) {
        null
    }

    @Synchronized
    private fun update() {
        val (tx, rx) = readTotals() ?: return
        val now = System.currentTimeMillis()
        // Elapsed time is at least 1 ms. For example, 3,000 new bytes over 1,500 ms give a rate of
        // 2,000 per second.
        val seconds = maxOf(now - lastTime, 1L) / 1000.0
        if (tx != traffic.txTotal || rx != traffic.rxTotal) {
            traffic.txRate = ((tx - traffic.txTotal) / seconds).toLong()
            traffic.rxRate = ((rx - traffic.rxTotal) / seconds).toLong()
            traffic.txTotal = tx
            traffic.rxTotal = rx
            traffic.txRateMax = maxOf(traffic.txRateMax, traffic.txRate)
            traffic.rxRateMax = maxOf(traffic.rxRateMax, traffic.rxRate)
            dirty = true
        } else if (traffic.txRate != 0L || traffic.rxRate != 0L) {
            traffic.txRate = 0
            traffic.rxRate = 0
            dirty = true
        }
        // Advanced only after a read succeeded, so a failed read stretches the next interval.
        lastTime = now
    }

    /**
     * The traffic so far and whether it changed since the last request.
     */
    @Synchronized
    fun requestUpdate(): Pair<Traffic, Boolean> {
        // Reading the flag clears it, so only the first caller after a change sees true.
        val changed = dirty
        dirty = false
        return Pair(traffic.copy(), changed)
    }

    /**
     * The final figures, read once more from the stats file; null when nothing was counted.
     */
    @Synchronized
    fun reportTraffic(): Traffic? {
        update()
        NoLog.e("TrafficMonitor") { "traffic $traffic" }
        return if (traffic.txTotal == 0L && traffic.rxTotal == 0L) null else traffic.copy()
    }

    fun close(scope: CoroutineScope) {
        // Taken into a local so the launched coroutine cancels the job that was running at close
        // time.
        val job = job
        scope.launch { job?.cancelAndJoin() }
    }
}
