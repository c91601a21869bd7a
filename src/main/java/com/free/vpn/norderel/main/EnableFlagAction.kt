/*
 * No-argument action that marks the connected ad as showing in ConnectedAdConfig.
 */
package com.free.vpn.norderel.main

import app.packages.ConnectedAdConfig

internal object EnableFlagAction : Function0<Unit> {

    override fun invoke() {
        ConnectedAdConfig.INSTANCE.setConnectedAdShowing(true)
    }
}
