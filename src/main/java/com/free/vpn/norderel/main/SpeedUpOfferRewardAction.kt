/*
 * Action that releases the interstitial held for the speed_up_offer_reward placement.
 */
package com.free.vpn.norderel.main

import app.ads.InterstitialAdManager

internal object SpeedUpOfferRewardAction : Function0<Unit> {
    override fun invoke() {
        InterstitialAdManager.releaseInterstitial("speed_up_offer_reward")
    }
}
