/*
 * Measures TCP connect latency to a proxy, using sockets excluded from the VPN tunnel. ping first
 * checks that a physical outbound network exists. It then prepares six connect probes and a
 * watchdog job, and waits until any one of them completes. It returns the probe times averaged,
 * dropping the extremes when there are three or more. Each attempt is also reported to tcpQos as
 * sent, then ok or fail.
 */
package com.miderex.core.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.miderex.core.BaseVpnService
import com.miderex.core.dns.Qos
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.selects.select

class LocalPingServer(private val vpnService: BaseVpnService, val proxy: Proxy) {

    /**
     * Host falls back to an empty string when the proxy has none; the same fallback is used when
     * connecting.
     */
    private var tcpQos = Qos(proxy.host ?: "", proxy.port)

    /**
     * False when the connectivity service is unavailable or no network carries one of the
     * transports accepted by isRealNetwork.
     */
    private fun hasOutboundNetwork() = (vpnService.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.run {
        allNetworks.any {
            isRealNetwork(it)
        }
    } ?: false

    /**
     * VPN transport is not in the list, so the tunnel itself never counts as an outbound network;
     * missing capabilities also yield false.
     */
    private fun isRealNetwork(network: Network): Boolean =
        (vpnService.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.run {
            val nc = getNetworkCapabilities(network) ?: return false
            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && nc.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN))
        } ?: false

    /**
     * 延迟检测. 6个梯度检测3000ms内是否可以连接到代理, 排序后去掉最小和最大值再取平均值返回.
     * 无可用网络返回 -1, 全部失败返回 -2.
     */
    suspend fun ping(): Int {
        try {
            if (!hasOutboundNetwork()) return -1 // none
        } catch (e: Exception) {
            // A failure while querying networks is treated the same as having no network.
            NoLog.e(TAG, { "no out bounded network" }, e)
            return -1
        }
        // Bounds each probe's connect and reads.
        val timeout = 3000
        // Counts finished probes, failed ones included, so the watchdog can stop once all six are
        // done.
        val connectCount = AtomicInteger(0)
        val jobs = ArrayList<Job>()
        val all = GlobalScope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            // 3000 / 100 gives 30 ticks, so the watchdog lasts at most about 3000ms.
            val times = ceil(timeout / 100.0F).toInt()
            for (i in 0 until times) {
                if (connectCount.get() >= 6) {
                    return@launch
                }
                delay(100)
            }
        }
        jobs.add(all)
        val queue = ConcurrentLinkedQueue<Int>()
        // Each probe pads itself to the full timeout after connecting, so the watchdog is normally
        // the first job to finish.
        repeat(6) {
            val test = GlobalScope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
                val start = System.currentTimeMillis()
                connect(timeout, queue, start)
                connectCount.incrementAndGet()
                // A connect taking 120ms leaves 2880ms of padding; slow failures clamp to zero.
                val ms = timeout - (System.currentTimeMillis() - start)
                delay(max(ms, 0L))
            }
            jobs.add(test)
        }
        // Gives probes at least one second before the result can be taken.
        delay(1000)
        // resumes as soon as any job completes
        select<Unit> {
            jobs.forEach {
                it.onJoin {}
            }
        }
        // Only successful connects are in the queue. For example, [40, 50, 60, 200] drops 40 and
        // 200 and returns 55, while one or two samples are averaged as they are.
        return when {
            queue.size == 0 -> -2
            queue.size < 3 -> queue.average().toInt()
            else -> queue.sorted().drop(1).dropLast(1).average().toInt()
        }
    }

    private fun connect(timeout: Int, queue: ConcurrentLinkedQueue<Int>, start: Long) {
        var socket: Socket? = null
        try {
            tcpQos.packetSent()
            socket = Socket().apply {
                soTimeout = timeout
                // The socket is protected before connecting so its traffic bypasses the VPN rather
                // than looping through it.
                vpnService.protect(this)
            }.apply {
                connect(InetSocketAddress(proxy.host ?: "", proxy.port), timeout)
            }
            NoLog.e(TAG) { "host: ${proxy.host}, port: ${proxy.port}-> ${(System.currentTimeMillis() - start).toInt()}ms" }
            // Elapsed time counts from when the probe job began, so it includes socket setup.
            queue.add((System.currentTimeMillis() - start).toInt())
            tcpQos.packetOk()
        } catch (e: Exception) {
            tcpQos.packetFail()
            NoLog.e(TAG, { "connect error" }, e)
        } finally {
            try {
                socket?.close()
            } catch (e1: Exception) {
                NoLog.e(TAG, { "close socket error" }, e1)
            }
        }
    }

    private fun http(timeout: Int, queue: ConcurrentLinkedQueue<Int>, start: Long) {
        val httpCmd = "GET /status.json HTTP/1.1\r\nHost: ${proxy.host!!}\r\nUser-Agent: Curl/1.67.0\r\nAccept: */*\r\n\r\n"
        var socket: Socket? = null
        try {
            tcpQos.packetSent()
            // This probe targets port 800 rather than the proxy port.
            socket = Socket(proxy.host ?: "", 800).apply {
                soTimeout = timeout
                vpnService.protect(this)
            }
            val os = socket.getOutputStream()
            os.write(httpCmd.toByteArray())

            val input = socket.getInputStream()
            val buffer = ByteArray(1024)
            // If the peer closes without sending data, read returns -1 and the String constructor
            // throws, so the attempt is counted as a failure.
            val len = input.read(buffer)
            val httpResult = String(buffer, 0, len)
            // HTTP/1.1 200 OK
            if (!httpResult.substringBefore("\r").contains("200")) {
                throw IllegalStateException("not a valid status json -> $httpResult")
            }
            // Elapsed time is halved because a full request and reply were exchanged.
            queue.add((System.currentTimeMillis() - start).toInt() / 2)
            tcpQos.packetOk()
            NoLog.e(TAG) { "forwardHttp result = $httpResult" }
        } catch (e: Exception) {
            tcpQos.packetFail()
            NoLog.e(TAG, { "forward http error" }, e)
        } finally {
            try {
                socket?.close()
            } catch (e1: Exception) {
                NoLog.e(TAG, { "close socket error" }, e1)
            }
        }
    }

    companion object {
        const val TAG = "LocalPingServer"
    }

}
