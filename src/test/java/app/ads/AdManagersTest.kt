package app.ads

import ads.facebook.reward.FacebookRewardLoader
import android.os.Looper
import app.lib.sdk.ads.core.api.loader.AdLoader
import app.lib.sdk.ads.core.api.loader.AdRequest
import app.lib.sdk.ads.core.api.wrapper.AdWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ads asked for as the app does after start-up: the stand-in ad services fill none, and each caller hears so. */
@RunWith(RobolectricTestRunner::class)
class AdManagersTest {

    @Test
    fun adsAskedForCallBackWithNoAd() {
        InterstitialAdManager.init(RuntimeEnvironment.getApplication())
        // Starting from null tells "never called back" apart from a false result.
        var interstitialLoaded: Boolean? = null
        InterstitialAdManager.preloadInterstitial("connect_finish_interstitial") { interstitialLoaded = it }
        var nativeLoaded: Boolean? = null
        NativeAdManager.loadNativeAd("connected_page_native") { nativeLoaded = it }
        // This runs the callbacks posted to the main looper, so both answers arrive before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(false, interstitialLoaded)
        assertEquals(false, nativeLoaded)
        assertFalse(InterstitialAdManager.showInterstitial("connect_finish_interstitial"))
        assertNull(NativeAdManager.getNativeAd("connected_page_native"))
    }

    @Test
    fun finishedRewardedVideoClosesOnceRewarded() {
        val closes = mutableListOf<Boolean>()
        val loader = FacebookRewardLoader()
        // Nothing is loaded. The test calls the loader's listener methods directly.
        loader.loadAd(RuntimeEnvironment.getApplication(), AdRequest("unit", null, null), object : AdLoader.AdLoadCallback {
            override fun onError(code: Int, message: String) {}
            override fun onAdLoaded(ads: List<AdWrapper>) {}
            override fun onAdClicked(ad: AdWrapper) {}
            override fun onLoggingImpression(ad: AdWrapper) {}
            override fun onAdClosed(ad: AdWrapper, rewarded: Boolean) {
                closes += rewarded
            }
        })
        // Completion before close marks the close as rewarded. Exactly one element shows that the
        // close is reported once.
        loader.onRewardedVideoCompleted()
        loader.onRewardedVideoClosed()

        assertEquals(listOf(true), closes)
    }
}
