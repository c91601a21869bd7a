/*
 * Lazily describes a server entry's city name and computed tempRating; a null anywhere along the
 * triple prints as "null".
 */
package app.connection2

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

internal class CityRatingDescriber(
    private val serverTriple: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?,
) : () -> String {
    override fun invoke(): String {
        return "get ${serverTriple?.second?.cityName} rating is ${serverTriple?.second?.tempRating}"
    }
}
