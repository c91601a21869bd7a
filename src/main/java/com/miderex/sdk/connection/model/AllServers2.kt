package com.miderex.sdk.connection.model

import androidx.annotation.Keep

/**
 * The server list as the dist service and a proxy's :800 port serve it: cities by section, the
 * mcc -> city ids table, and the list's time. [code] of 2 or more marks a usable list, 4 the freshest.
 */
@Keep
data class AllServers2(
    val code: Int,
    val port: Int?,
    val normalServers: List<CityWithOneServerVo>?,
    val premiumServers: List<CityWithOneServerVo>?,
    val adsServers: List<CityWithOneServerVo>?,
    val mcc: HashMap<String, List<Int>>?,
    val time: Long?
) {
    companion object {
        // A list with no normal servers is "data list is empty" to its callers.
        fun isValid(servers: AllServers2?): Boolean = !servers?.normalServers.isNullOrEmpty()

        /**
         * A null list counts as code 0, below the usable 2.
         */
        fun code(servers: AllServers2?): Int = servers?.code ?: 0
    }
}
