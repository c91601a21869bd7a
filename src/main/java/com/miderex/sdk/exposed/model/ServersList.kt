package com.miderex.sdk.exposed.model

import androidx.annotation.Keep
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo

/**
 * The server list as the SDK hands it to the app: one [Server] per server of each city.
 */
@Keep
data class ServersList(
    val normalServers: List<Server>?,
    val premiumServers: List<Server>?
)

/**
 * Null lists become empty lists, so neither field is ever null. A city with no servers adds
 * nothing.
 */
fun AllServers2.toServersList(): ServersList =
    ServersList(normalServers.orEmpty().flatMap { it.toServers() }, premiumServers.orEmpty().flatMap { it.toServers() })

/**
 * One entry per server, each carrying its city's fields.
 */
private fun CityWithOneServerVo.toServers(): List<Server> = serversList.orEmpty().map {
    Server(cityId, cityName, nation, abbreviation, isPremium, it.serverId, it.config, it.rating)
}
