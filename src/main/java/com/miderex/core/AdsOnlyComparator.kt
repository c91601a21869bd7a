/*
 * Orders probe triples so ads-only proxies sort first; when both or neither are ads-only it
 * returns defaultOrder minus one, so defaultOrder 1 makes them compare equal (0).
 */
package com.miderex.core

import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos

internal class AdsOnlyComparator(private val defaultOrder: Int) :
    Comparator<Triple<Proxy, ProxyQos, Any?>> {
    override fun compare(
        o1: Triple<Proxy, ProxyQos, Any?>,
        o2: Triple<Proxy, ProxyQos, Any?>
    ): Int {
        return if (o1.first.adsOnly && o2.first.adsOnly) defaultOrder - 1
        else if (o1.first.adsOnly) -1
        else if (o2.first.adsOnly) 1
        else defaultOrder - 1
    }
}
