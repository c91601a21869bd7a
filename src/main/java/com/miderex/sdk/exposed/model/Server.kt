package com.miderex.sdk.exposed.model

import androidx.annotation.Keep

/**
 * One server as the SDK hands it to the app: its city and the server's id, encrypted config and rating.
 */
@Keep
data class Server(
    val cityId: Int?,
    val cityName: String?,
    val nation: String?,
    val abbreviation: String?,
    val isPremium: Boolean,
    val serverId: Int,
    val config: String?,
    val rating: String?
)
