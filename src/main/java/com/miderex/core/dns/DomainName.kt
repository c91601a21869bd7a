/*
 * Holds a host with its resolved ip, ttl and one of four status codes, with identity resting on
 * host alone.
 */
package com.miderex.core.dns

data class DomainName(
        var host: String,
        var status: Int = STATUS_NOT_BYPASSED,
        var ip: String,
        var ttl: Long
) {
    companion object {
        const val STATUS_NOT_BYPASSED: Int = 0
        const val STATUS_WAITING_TO_BYPASS: Int = 1
        const val STATUS_BYPASSED: Int = 2
        const val STATUS_WAITING_TO_REMOVE: Int = 3
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DomainName

        // Entries with the same host but a different ip, ttl or status compare equal, so a hash
        // set keeps only one per host.
        return host == other.host
    }

    override fun hashCode(): Int {
        return host.hashCode()
    }
}
