package app.serverlist

import com.miderex.sdk.connection.model.AllServers2
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Same endpoints as DistributionApi but yields the parsed body only.
 */
interface DistributionRawApi {

    /**
     * Since only the body is declared, a non-2xx status throws instead of returning. An empty body
     * can yield null.
     */
    @GET("https://dist-service.example/psdk/pa/v3/dist")
    suspend fun fetchDistribution(
        @Query("p") query: String
    ): AllServers2?

    /**
     * Caller supplies the full URL.
     */
    @GET
    suspend fun fetchUrl(@Url url: String): AllServers2?
}
