package com.free.vpn.norderel.main

import android.view.View

/**
 * Ignores clicks; attaching it makes a view consume its taps.
 */
object SilentClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // do nothing
    }
}
