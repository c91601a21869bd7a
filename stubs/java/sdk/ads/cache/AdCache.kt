// Stand-in for the maker's ad SDK (sdk.ads): its cache of loaded ads. The ad stand-ins fill no
// ad, so none is ever cached.
@file:JvmName("AdCache")

package sdk.ads.cache

@JvmOverloads
fun isAdCached(placement: String, checkExpired: Boolean = true): Boolean = false
