/*
 * Builds a log line for a probed proxy: whether it is ads-only, its host map entries as key_value
 * pairs, and the triple's hash code.
 */
package com.miderex.core

import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos

internal class AdHostsMessage(private val triple: Triple<Proxy, ProxyQos, Any?>) :
    () -> String {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() =
        "set ad(${if (triple.first.adsOnly) "ads us" else "normal us"}) host=${(triple.third as HashMap<String, String>?)?.entries?.joinToString(
            " ",
            transform = EntryToStringMapper
        )} to ${triple.hashCode()}"
}
