package ad.control

import ad.control.util.CacheStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The interstitial caps with the defaults written in the code: 3 shows a day, 120 s apart, each placement once. */
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {

    /**
     * A stamp 121 s in the past is one second beyond the 120 s gap, so the next show is not held
     * back by it.
     */
    private fun cooldownOver() =
        CacheStore.instance.putLong("config_cd", System.currentTimeMillis() - 121_000L)

    @Test
    fun dailyCapsAndCooldownRefuseShowsPastThem() {
        assertTrue(AdManager.canShowSub("connect_finish_interstitial"))
        AdManager.recordShow("connect_finish_interstitial")
        // This is a different placement, so the refusal comes from the cooldown, not the
        // once-per-placement rule.
        assertFalse(AdManager.canShowSub("back_app_interstitial"))

        cooldownOver()
        // The cooldown is over, but this placement has already been shown once today.
        assertFalse(AdManager.canShowSub("connect_finish_interstitial"))
        assertTrue(AdManager.canShowSub("back_app_interstitial"))

        AdManager.recordShow("back_app_interstitial")
        cooldownOver()
        AdManager.recordShow("test_finish_interstitial")
        cooldownOver()
        // Three shows have reached the daily cap, so even an unused placement is refused.
        assertFalse(AdManager.canShowSub("in_back_home_interstitial"))
    }
}
