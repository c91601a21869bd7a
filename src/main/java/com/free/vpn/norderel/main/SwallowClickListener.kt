package com.free.vpn.norderel.main

import android.view.View

/**
 * Consumes taps with no action, stopping them at this view.
 */
object SwallowClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // do nothing
    }
}
