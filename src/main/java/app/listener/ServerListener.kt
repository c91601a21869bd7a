package app.listener

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

/**
 * Told which server was chosen to connect to.
 */
interface ServerListener {
    /**
     * The triple holds the proxy (which may be null), the city and the chosen server.
     */
    fun onServerSelected(selected: Triple<Proxy?, CityWithOneServerVo, ServersList.Server>)
}
