// Stand-in for the maker's install-attribution library (common.core.service.install): keeps the Play referrer the
// install came with (a URL query) and its fields.
package common.core.service.install.manager

import common.core.service.install.manager.parser.V2InstallParser

class InstallInfoManager {
    var referrer: String? = null
        private set
    val fields = V2InstallParser()

    fun handleReferrer(referrer: String?) {
        this.referrer = referrer
        fields.parse(referrer)
    }

    companion object {
        private val instance = InstallInfoManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
