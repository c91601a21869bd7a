/*
 * Builds, only when invoked, a message listing each server as cityId-cityName separated by spaces.
 * An empty list leaves only the prefix.
 */
package app.connection2

import com.miderex.sdk.connection.model.CityWithOneServerVo

class MinDelayServersMessage(
    private val list: ArrayList<CityWithOneServerVo>
) : () -> String {
    override fun invoke(): String {
        val builder = StringBuilder("the minimum delay servers is ")
        val string = list.joinToString(" ") {
            "${it.cityId}-${it.cityName}"
        }
        return builder.append(string).toString()
    }

}
