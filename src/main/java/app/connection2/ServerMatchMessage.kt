/*
 * Builds, only when invoked, a log message holding the match list and the city names of the normal
 * and premium servers. A null server list is appended as "null", and a null city name shows as
 * empty.
 */
package app.connection2

import com.miderex.sdk.connection.model.AllServers2

class ServerMatchMessage(
    private val matchList: Any,
    private val servers: AllServers2
) : () -> String {

    override fun invoke(): String {
        // distinctBy keeps the first server of each cityId. For example, three servers in two
        // cities give two names.
        val normalCities = servers.normalServers
            ?.distinctBy { it.cityId }?.joinToString(" ") {
                it.cityName ?: ""
            }
        val premiumCities = servers.premiumServers
            ?.distinctBy { it.cityId }?.joinToString(" ") {
                it.cityName ?: ""
            }
        return StringBuilder("match list is=")
            .append(matchList)
            .append(" normalServerCities=").append(normalCities)
            .append(" premiumServerCities=").append(premiumCities)
            .toString()
    }
}
