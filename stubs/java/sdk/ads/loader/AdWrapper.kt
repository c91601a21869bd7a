// Stand-in for the maker's ad SDK (sdk.ads): a loaded ad as the lucky-wheel library takes it.
package sdk.ads.loader

interface AdWrapper
