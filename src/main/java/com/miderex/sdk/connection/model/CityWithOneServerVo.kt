package com.miderex.sdk.connection.model

import androidx.annotation.Keep

/**
 * A city with its servers; GsonFactory splits each city into one entry per server. The rates,
 * ping, status and rating are filled in by the server probes.
 */
@Keep
data class CityWithOneServerVo(
    val cityId: Int?,
    val serversList: List<ServersList.Server>?,
    val cityName: String?,
    val nation: String?,
    val abbreviation: String?,
    val speedTestFilePath: String?,
    var isPremium: Boolean = false
) {
    /**
     * These are declared outside the constructor, so equals, hashCode, copy and toString leave
     * them out.
     */
    var dropRate: Float? = null
    var errorRate: Float? = null
    var tcpFailRate: Float? = null
    var testPing: Int? = null
    var status: Int? = null
    var tempRating: Int? = null

    /**
     * For example, "Tokyo(12)". A null name or id shows as "null".
     */
    val displayCityName: String
        get() = "$cityName($cityId)"
}
