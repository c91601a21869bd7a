/*
 * Third action that sets ConnectedAdConfig's connected-ad-showing flag, identical to
 * EnableFlagAction.
 */
package com.free.vpn.norderel.main

import app.packages.ConnectedAdConfig

internal object ThirdEnableFlagAction : Function0<Unit> {

    override fun invoke() {
        ConnectedAdConfig.INSTANCE.setConnectedAdShowing(true)
    }
}
