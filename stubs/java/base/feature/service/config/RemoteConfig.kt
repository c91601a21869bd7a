// Stand-in for the maker's remote-config library (not in the tree): the values the server assigned
// this install (bucket, country), which the about screen's debug panel shows; empty here.
package base.feature.service.config

object RemoteConfig {
    private val values = HashMap<String, String>()

    @JvmStatic
    fun getConfigMap(): Map<String, String> = values
}
