// Stand-in for the maker's network library (lib.base.params): the public parameters it sends with each request,
// from the app's configured provider, with "bucket" set where a developer bucket is configured.
package lib.base.params

import ads.network.NetConfigManager
import app.sdk.kit.stats.proxy.ServiceLocator

object CommonParams {
    @JvmStatic
    fun getParams(): Map<String, String> {
        val config = ServiceLocator.get(NetConfigManager::class.java)?.config ?: return emptyMap()
        val params = HashMap<String, String>()
        config.paramProvider?.let { params.putAll(it.getAllPublicParams()); params.putAll(it.getExtraPublicParam()) }
        config.debugBucketId?.let { params["bucket"] = it.toString() }
        return params
    }
}
