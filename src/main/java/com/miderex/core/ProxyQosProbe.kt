package com.miderex.core

import com.miderex.core.dns.ChannelMonitor
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos

import kotlinx.coroutines.ExecutorCoroutineDispatcher

import kotlin.math.ceil

/**
 * Probes a proxy and pairs it with its measured QoS and the probe's second result.
 */
internal suspend fun ProxyQosProbe(
    service: BaseVpnService,
    proxy: Proxy,
    channelMonitor: ChannelMonitor,
    listener: ExecutorCoroutineDispatcher
): Triple<Proxy, ProxyQos, Any?> {
    val proxySocket = service.testDnsQos(proxy, channelMonitor, listener)
    // Expects at least five numbers: delay, ping, cpu, memory, bandwidth.
    val qos = proxySocket.first as List<*>
    return Triple(
        proxy,
        ProxyQos(
            host = proxy.host,
            password = proxy.pass,
            port = proxy.port,
            method = proxy.method,
            cityId = proxy.cityId,
            vpsId = proxy.vpsId,
            abbreviation = proxy.abbreviation,
            tcpPing = (qos[1] as Number).toFloat(),
            socketDelay = (qos[0] as Number).toFloat(),
            cpuUtil = (qos[2] as Number).toFloat(),
            memoryUtil = (qos[3] as Number).toFloat(),
            bandwidth = ceil((qos[4] as Number).toFloat()).toInt()
        ),
        proxySocket.second
    )
}
