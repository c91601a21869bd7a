// Stand-in for the maker's account module (app.core.module.account): the account's reward
// switches. The lucky bag is on, and once the scripted spins are used up the wheel's weighted
// pick stands (the extra turn's own reward is skipped).
package app.core.module.account.local

object RewardState {
    fun isLuckyBagEnabled() = true

    fun shouldSkipReward() = true
}
