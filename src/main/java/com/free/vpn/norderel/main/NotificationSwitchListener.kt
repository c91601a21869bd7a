/*
 * Flips the clicked view's selected state, saves it as the notification preference, switches
 * VpnManager logging to match and logs an on or off event.
 */
package com.free.vpn.norderel.main

import android.view.View
import app.analytics.events.PageEventLogger
import app.log.AppPref
import app.log2.VpnManager

object NotificationSwitchListener : View.OnClickListener {

    override fun onClick(v: View) {
        val selected = !v.isSelected
        v.isSelected = selected
        AppPref.notificationSwitch = selected
        VpnManager.setLoggingEnabled(selected)
        PageEventLogger.instance.trackPageAction("notification_switch", "settings",
            "noti_action" to if(selected) "on" else "off")
    }
}
