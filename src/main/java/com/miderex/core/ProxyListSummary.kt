/*
 * Lists the proxies' adsOnly flags separated by spaces, then whether the service's new ads server
 * flag is set when invoked.
 */
package com.miderex.core

import com.miderex.core.model.Proxy

internal class ProxyListSummary(private val proxies: List<Proxy>?) : () -> String {
    override fun invoke() =
        "${proxies?.joinToString(" ", transform = AdsOnlyMapper)}->${if (BaseVpnService.useNewAdsServer) "useNewAdsServer" else "notUseNewAdsServer"}"
}
