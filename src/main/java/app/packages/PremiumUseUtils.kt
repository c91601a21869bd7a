/*
 * Keeps a premium-use counter in AppPref and lets callers check, spend or add to it. Each change
 * posts the new value to premiumTimeData and logs a vip_connection_change page action with the
 * result.
 */
package app.packages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import app.analytics.events.PageEventLogger
import app.log.AppPref
import app.log2.Logger

object PremiumUseUtils:Logger {
    override val TAG: String = "premium-use"

    fun isPremiumAvailable(): Boolean {
        return AppPref.premiumUseTime > 0
    }

    /**
     * The post happens only if premiumTimeData passes the MutableLiveData cast; otherwise it is
     * skipped.
     */
    fun consumePremiumTime() {
        val availableTime = AppPref.premiumUseTime - 1
        AppPref.premiumUseTime = availableTime
        (premiumTimeData as? MutableLiveData<Int>)?.postValue(availableTime)

        PageEventLogger.trackPageAction("vip_connection_change", "",
            "act" to "used", "result" to availableTime.toString())
    }

    fun addPremiumTime(hour: Int) {
        // A zero amount changes nothing and logs no event; negative amounts are not rejected and
        // lower the counter.
        if(hour == 0) {
            return
        }
        var availableTime = AppPref.premiumUseTime + hour
        AppPref.premiumUseTime = availableTime
        (premiumTimeData as? MutableLiveData<Int>)?.postValue(availableTime)
        PageEventLogger.trackPageAction("vip_connection_change", "",
            "act" to "add", "result" to availableTime.toString())
    }

    /**
     * Emits the stored value when first observed; later changes arrive through the postValue calls
     * above.
     */
    val premiumTimeData : LiveData<Int> = liveData {
        emit(AppPref.premiumUseTime)
    }
}
