// Stand-in for the maker's network library (ads.network): keeps the configuration the app sets.
package ads.network

import com.norderel.feature.network.publish.config.AppNetConfig

class NetConfigManager {
    var config: AppNetConfig? = null
        private set

    fun setConfig(config: AppNetConfig) {
        this.config = config
    }
}
