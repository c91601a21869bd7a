// Stand-in for the ad mediation SDK's load listener registry: one listener a placement, told by the
// SDK's loader (onLoaded) when that placement's load finishes.
package shared.mediation.ad.sdk.core.api.listener

import java.util.concurrent.ConcurrentHashMap

object AdLoadListeners {
    private val listeners = ConcurrentHashMap<String, OnAdLoadListener>()

    @JvmStatic
    fun addListener(placement: String, listener: OnAdLoadListener) {
        listeners[placement] = listener
    }

    @JvmStatic
    fun removeListener(placement: String) {
        listeners.remove(placement)
    }

    /** Called by the loader when a load of the placement finished. */
    @JvmStatic
    fun onLoaded(placement: String, result: Boolean) {
        listeners[placement]?.onLoaded(result)
    }
}
