/*
 * Builds a message from the given operator and locale strings plus the SIM operator and phone
 * type, read from DeviceInfo at call time.
 */
package com.miderex.sdk

import app.net.DeviceInfo

class NetworkStateMessage(private val networkOperator: String, private val countryAndLanguage: String) :
    () -> String {
    override fun invoke() = with(DeviceInfo) {
        "networkOperator is=$networkOperator simOperator is=$simOperator phoneType=$phoneTypeName countryAndLanguage is=$countryAndLanguage "
    }
}
