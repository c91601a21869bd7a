/*
 * Probes one proxy's quality through the service's DNS test and packs three items into a triple:
 * the proxy, a ProxyQos built from the measurements, and the test's second result. The proxy's
 * connection fields are copied unchanged into the ProxyQos, while the measurements are read by
 * position from the test result's first item.
 */
package com.miderex.core

import com.miderex.core.dns.ChannelMonitor
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos

import kotlinx.coroutines.CoroutineDispatcher

import kotlin.math.ceil

internal suspend fun ProxyQosProbe(
    service: BaseVpnService,
    proxy: Proxy,
    channelMonitor: ChannelMonitor,
    dispatcher: CoroutineDispatcher
): Triple<Proxy, ProxyQos, Any?> {
    // The test's first item is the measurement list, and its second is passed through as the
    // triple's third item.
    val result = service.testDnsQos(proxy, channelMonitor, dispatcher)
    // Five numbers: DNS error rate, DNS drop rate, HTTP failure rate, DNS time in ms, status.
    val qos = result.first as List<*>
    // Only status is rounded up to an integer, so 1.2 becomes 2; the other measurements stay
    // floats.
    return Triple(
        proxy,
        ProxyQos(
            host = proxy.host,
            pass = proxy.pass,
            port = proxy.port,
            method = proxy.method,
            cityId = proxy.cityId,
            vpsId = proxy.vpsId,
            abbreviation = proxy.abbreviation,
            dropRate = (qos[1] as Number).toFloat(),
            errorRate = (qos[0] as Number).toFloat(),
            tcpFailRate = (qos[2] as Number).toFloat(),
            dnsPing = (qos[3] as Number).toFloat(),
            status = ceil((qos[4] as Number).toFloat()).toInt()
        ),
        result.second
    )
}
