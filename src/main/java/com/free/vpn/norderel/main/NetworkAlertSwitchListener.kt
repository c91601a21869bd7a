/*
 * Flips the clicked view's selected state and saves the new value as the network alert preference.
 */
package com.free.vpn.norderel.main

import android.view.View
import app.log.AppPref

object NetworkAlertSwitchListener : View.OnClickListener {

    override fun onClick(v: View) {
        val selected = !v.isSelected
        v.isSelected = selected
        AppPref.networkAlertSwitch = selected
    }
}
