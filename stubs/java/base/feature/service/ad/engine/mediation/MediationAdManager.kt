// Stand-in for the maker's ad engine (not in the tree): the mediation ad manager, whose config the
// about screen's debug panel refreshes; it fetches nothing, so its config version stays 0.
package base.feature.service.ad.engine.mediation

import base.feature.service.ad.engine.api.AdManager

class MediationAdManager : AdManager {
    var configVersioncode: Number = 0
        private set

    fun updateConfig() {
    }
}
