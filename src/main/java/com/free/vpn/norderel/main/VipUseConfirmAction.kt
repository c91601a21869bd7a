/*
 * Handles the answer from the VIP-use confirmation dialog. A yes connects the server and consumes
 * premium time, and either answer is logged as an SDK event and as a dialog action.
 */
package com.free.vpn.norderel.main

import app.analytics.events.DialogEventLogger
import app.analytics.events.SdkEventLogger
import app.packages.PremiumUseUtils
import app.log.AppPref
import com.free.vpn.norderel.main.model.ConnectModel

internal object VipUseConfirmAction : Function1<Boolean, Unit> {

    override fun invoke(p1: Boolean) {
        confirmVipUse(p1)
    }

    fun confirmVipUse(res: Boolean) {
        if (res) {
            ConnectModel.getInstance().connectServer(true)
            PremiumUseUtils.consumePremiumTime()
            SdkEventLogger.trackSdkEvent("tem_use_vip_connect")
        } else {
            SdkEventLogger.trackSdkEvent("tem_use_vip_no")
        }
        // Runs after the branch for both answers and records yes or no with the remaining premium
        // time read from AppPref.
        DialogEventLogger.logDialogAction(
            "vip_use_confirm_dialog_confirm",
            "vip_use_confirm_dialog_show",
            if (res) "yes" else "no", "home",
            "vip_remain" to AppPref.premiumUseTime.toString()
        )
    }
}
