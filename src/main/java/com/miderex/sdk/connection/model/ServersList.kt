package com.miderex.sdk.connection.model

import androidx.annotation.Keep

/**
 * The servers of a city. [Server.config] is the server's encrypted proxy config (AES, Base64).
 */
@Keep
data class ServersList(val serversList: List<Server>?) {
    /**
     * Kept too, because the nested class is a class of its own.
     */
    @Keep
    data class Server(
        val serverId: Int,
        val config: String?,
        val rating: String?,
        var unavailable: Boolean = false
    )
}
