/*
 * Probes every usable proxy in parallel on IO, and all probes share one ChannelMonitor, which is
 * closed with the given job only after all probes finish. The results then serve two purposes.
 * Among the proxies whose host map covers every ad host, the first after sorting supplies DNS
 * answers, but only if no DNS was set before. The results that are not ads-only are stored in
 * result and passed to the service.
 */
package com.miderex.core

import com.miderex.core.dns.AdDomainManager
import com.miderex.core.dns.ChannelMonitor
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.util.NoLog
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.QosTestCoroutine(
        service: BaseVpnService,
        proxyList: List<Proxy>?,
        job: Job,
        result: Ref.ObjectRef<List<ProxyQos>>,
        uuid: String?
) {
    AdDomainManager.INSTANCE.setAdHost(service.getPreloadAdsDomain())
    val channelMonitor = ChannelMonitor()
    // Ads-only proxies are kept only when useNewAdsServer is set, and a null proxyList stays null
    // here.
    val realList = proxyList?.filter { BaseVpnService.useNewAdsServer || !it.adsOnly }
    NoLog.e(BaseVpnService.TAG, ProxyListSummary(realList))
    val resultList = realList?.map {
        // Probes run in GlobalScope, so cancelling this scope does not cancel them.
        GlobalScope.async(Dispatchers.IO) {
            ProxyQosProbe(service, it, channelMonitor, Dispatchers.IO)
        }
    }?.awaitAll() ?: emptyList()
    NoLog.e("QosResult", StartMonitorMessage)
    channelMonitor.close(job).await()
    NoLog.e("QosResult", EndMonitorMessage)
    // A random value of 0, 1 or 2 is passed to the comparator that orders the candidate proxies.
    val rate = Random.nextInt(3)
    val bestProxy = resultList.filter {
        (it.third as HashMap<*, *>?)?.size == AdDomainManager.INSTANCE.allHost.size
    }.sortedWith(AdsOnlyComparator(rate)).firstOrNull()
    @Suppress("UNCHECKED_CAST")
    val hosts = bestProxy?.third as HashMap<String, String>?
    if (bestProxy != null && hosts?.size == AdDomainManager.INSTANCE.allHost.size && !AdDomainManager.INSTANCE.dnsIsSetBefore()) {
        hosts.keys.forEach {
            hosts[it]?.let { ip -> AdDomainManager.INSTANCE.addDnsForHost(it, listOf(ip)) }
        }
        NoLog.e("AdsRepository", AdHostsMessage(bestProxy))
    }
    // A null proxyList yields an empty result, which is still stored and reported under the uuid,
    // or an empty uuid.
    result.element = resultList.filter { !it.first.adsOnly }.map { it.second }
    service.onQosGet(uuid ?: "", result.element)
}
