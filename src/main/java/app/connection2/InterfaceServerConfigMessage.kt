/*
 * Builds a log message, only when invoked, from the city id and the config string. A null vo or
 * config is appended as "null".
 */
package app.connection2

import com.miderex.sdk.connection.model.CityWithOneServerVo

class InterfaceServerConfigMessage(
    private val vo: CityWithOneServerVo?,
    private val config: String?
) : () -> String {

    override fun invoke(): String {
        return StringBuilder().append("get the interface server ")
            .append(vo?.cityId)
            .append(" config= ").append(config)
            .toString()
    }

}
