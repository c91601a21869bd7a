package com.miderex.sdk

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo

/**
 * The proxy is formatted through its toString only when the message is built.
 */
class CityProxyServerLog(private val pair: Pair<Proxy, CityWithOneServerVo>) : () -> String {
    override fun invoke(): String = "${pair.second.cityName}'s proxy server is=${pair.first}"
}
