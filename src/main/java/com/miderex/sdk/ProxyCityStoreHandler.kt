/*
 * Saves the selected proxy and its city entry to AppPrefs as the user's choice, writing the proxy
 * first and then the city entry.
 */
package com.miderex.sdk

import app.connection.AppPrefs
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

class ProxyCityStoreHandler(private val selected: Triple<Proxy, CityWithOneServerVo, ServersList.Server>) {
    fun store() {
        AppPrefs.setUserSelectProxy(selected.first)
        AppPrefs.setUserSelectServer(selected.second)
    }
}
