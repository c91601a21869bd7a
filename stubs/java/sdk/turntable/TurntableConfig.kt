// Stand-in for the maker's lucky-wheel library (sdk.turntable): the wheel's settings and
// counters. By default the coins and spins are the account's (app.core.module.account), the
// rest kept beside them.
package sdk.turntable

import app.core.module.account.local.Prefs
import app.core.module.account.local.credit

interface TurntableConfig {
    val appName: String
    val baseUrl: String
    val nativeAdPlacement: String
    val rewardAdPlacement: String

    val userId: String?
        get() = null

    var coins: Int
        get() = credit.credits
        set(value) {
            credit.credits = value
        }
    var spinCount: Int
        get() = credit.rotateCount
        set(value) {
            credit.rotateCount = value
        }
    var lastSpinTime: Long
        get() = credit.lastRotateTime
        set(value) {
            credit.lastRotateTime = value
        }
    var freeSpinCount: Int
        get() = Prefs.getInt("free_spin_count", 0)
        set(value) = Prefs.putInt("free_spin_count", value)
    var adSpinCount: Int
        get() = Prefs.getInt("ad_spin_count", 0)
        set(value) = Prefs.putInt("ad_spin_count", value)
    var lastRewardTime: Long
        get() = Prefs.getLong("last_reward_time")
        set(value) = Prefs.putLong("last_reward_time", value)
    var lastResetTime: Long
        get() = Prefs.getLong("last_reset_time")
        set(value) = Prefs.putLong("last_reset_time", value)
}
