/*
 * Builds a message from the selected triple's city name and proxy, using the proxy's string form,
 * only when invoked.
 */
package com.miderex.sdk

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

class CityProxyServerLog(private val selected: Triple<Proxy, CityWithOneServerVo, ServersList.Server>) : () -> String {
    override fun invoke(): String = "${selected.second.cityName}'s proxy server is=${selected.first}"
}
