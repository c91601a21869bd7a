/*
 * Maps a proxy to its adsOnly flag as text, true or false.
 */
package com.miderex.core

import com.miderex.core.model.Proxy

internal object AdsOnlyMapper : (Proxy) -> String {
    override fun invoke(proxy: Proxy): String {
        return proxy.adsOnly.toString()
    }
}
