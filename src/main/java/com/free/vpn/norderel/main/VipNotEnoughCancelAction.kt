/*
 * Cancel handler for the not-enough-VIP dialog: it logs an SDK close event, then a dialog action
 * recorded as cancel on the home page.
 */
package com.free.vpn.norderel.main

import app.analytics.events.DialogEventLogger
import app.analytics.events.SdkEventLogger

internal object VipNotEnoughCancelAction : Function0<Unit> {

    override fun invoke() {
        SdkEventLogger.trackSdkEvent("tem_get_free_close")
        DialogEventLogger.logDialogAction(
            "vip_not_enough_dialog_show",
            "vip_not_enough_dialog_confirm",
            "cancel", "home"
        )
    }
}
