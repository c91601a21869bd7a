/*
 * Chooses a server by fetching UDP QoS for the proxies, writing it into each city entry of
 * serverList, then scoring and sorting the entries, and finally filtering them by the config's
 * failure-rate limits. Without locationId, the first in-range entry wins; with one, an in-range
 * entry of that city is preferred. Out-of-range entries are reported through the connector, and
 * the pick, possibly null, is returned.
 */
package app.connection2

import analysis.BuryingPoint
import app.connection2.ConnectionUtil.ConfigLogMessage
import app.connection2.ConnectionUtil.ServerRowSummary
import app.connection2.ConnectionUtil.ServerTableFormatter
import app.connection2.ConnectionUtil.ServerTableHeader
import app.connection2.ConnectionUtil.isWithinFailureRates
import app.connection2.ConnectionUtil.logServerError
import app.connection2.ConnectionUtil.minFloat
import app.connection2.ConnectionUtil.minInt
import app.connection2.ConnectionUtil.proxyComparator
import app.log2.VpnConnector
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.util.NoLog
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import kotlinx.coroutines.flow.first

internal suspend fun freeFastestServerSearch(
    proxies: List<Proxy>,
    serverList: ArrayList<Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?>,
    locationId: Int?,
    config: ConnectionConfig,
    connector: VpnConnector
): Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>? {

    // Suspends until the QoS flow emits once. Sorting by dropRate means findQos, which takes the
    // first match, picks the lowest-loss record when several share a host and port.
    val qosList =
        VpnRepository.getInstance().getUdpQos(proxies)
            .first()
            .sortedWith(DropRateComparator())

    BuryingPoint.proxyQosList(qosList)
    BuryingPoint.singleConnectEnd()

    serverList.forEach { triple ->
        val city = triple?.second
        city?.let {
            val qos = qosList.findQos(triple)
            // Without a matching QoS record, the city gets status 2 and every rate 1, the worst
            // value; ping falls back to its earlier testPing, then to 0.
            it.status = qos?.status ?: 2
            it.dropRate = qos?.dropRate ?: 1f
            it.errorRate = qos?.errorRate ?: 1f
            it.tcpFailRate = qos?.tcpFailRate ?: 1f
            it.testPing = qos?.dnsPing?.toInt() ?: (city.testPing ?: 0)
        }
        // A status of 0 marks the underlying server unavailable; entries without a city are
        // skipped here.
        if (city?.status == 0)
            triple!!.third!!.unavailable = true
    }
    val maxPing = 2000

    NoLog.e("QosResult", ConfigLogMessage(maxPing, 1f, 1f))
    val computedList = serverList
        .map { item ->

            val dropRate = item?.second?.dropRate ?: 1f
            val errorRate = item?.second?.errorRate ?: 1f
            val tcpFailRate = item?.second?.tcpFailRate ?: 1f
            val ping = item?.second?.testPing?.minInt(maxPing) ?: maxPing
            // Score is capped 1000/ping over 12, times (1 - dropRate - errorRate) times 132, plus
            // (1 - tcpFailRate) times 66, since 264/2 and 264/4 are integer divisions. Example:
            // ping 100 gives 10; if minFloat returns 10, then 10/12 × 0.9 × 132 = 99, plus 66,
            // gives 165.
            val score =
                (1000f / ping)
                    .minFloat(12f)
                    .div(12f)
                    .times(1f - dropRate - errorRate)
                    .times(264.div(2))
                    .plus(
                        1f.minus(tcpFailRate / 1f)
                            .times(264.div(4))
                    )
            // Truncated toward zero, so 165.9 is stored as 165.
            item?.second?.tempRating = score.toInt()
            NoLog.e("QosResult", CityRatingDescriber(item))
            item
        }
        .sortedWith(proxyComparator)
    //输出排序后的服务器评分效果
    NoLog.e("QosResult", ServerTableHeader)
    NoLog.e("QosResult", ServerTableFormatter(computedList))

    // Shared by selection and error reporting, so both apply the same config limits.
    fun withinRange(it: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?) =
        isWithinFailureRates(
            config,
            it?.second?.errorRate,
            it?.second?.dropRate,
            it?.second?.tcpFailRate
        )

    val fastestServer = if (locationId == null) {
        //寻找第一个符合要求的服务器
        computedList.firstOrNull {
            withinRange(it)
        }
    } else {
        //选择的城市
        val pickWithinRange = computedList.filter {
            withinRange(it)
        }

        // Prefers the chosen city; otherwise takes the best in-range entry of the sorted list, or
        // null when no server is within the failure rates.
        val pick = pickWithinRange.firstOrNull { it?.second?.cityId == locationId }
        pick ?: pickWithinRange.firstOrNull()
    }
    // Each entry outside the limits is reported in reverse sorted order when both city and server
    // are present.
    computedList
        .filterNot {
            withinRange(it)
        }.reversed()
        .forEach {
            it?.let { (proxy, city, server) -> if (city != null && server != null) connector.logServerError(Triple(proxy, city, server)) }
        }

    NoLog.e("QosResult", ServerRowSummary(fastestServer))
    return fastestServer
}

/**
 * Matches on the host and port of the triple's proxy; a null triple or proxy never matches.
 */
private fun List<ProxyQos>.findQos(triple: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?): ProxyQos? {
    return this.find { qos ->
        triple?.first != null
                && triple.first?.host == qos.host
                && triple.first?.port == qos.port
    }
}
