/*
 * Formats a proxy-and-city triple as cityName_host:port_testPingms, with missing parts printed as
 * "null". The cast is unchecked, so a non-null argument that is not a Triple throws
 * ClassCastException.
 */
package app.connection2

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo

private object ServerLabelBuilder : (Any?) -> String {
    override fun invoke(t: Any?): String {
        val triple = t as Triple<Proxy?, CityWithOneServerVo?, Any?>?
        return "${triple?.second?.cityName}" +
                "_${triple?.first?.host}:${triple?.first?.port}" +
                "_${triple?.second?.testPing}ms"
    }
}
