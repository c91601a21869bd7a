package app.serverlist

import com.miderex.sdk.connection.model.AllServers2
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit service returning the full response, so callers can inspect status and headers.
 */
interface DistributionApi {

    /**
     * Absolute URL here bypasses the Retrofit base URL for this call.
     */
    @GET("https://dist-service.example/psdk/pa/v3/dist")
    suspend fun fetchDistribution(
        @Query("p") query: String
    ): Response<AllServers2>

    /**
     * Fetches from a caller-supplied absolute URL instead of a fixed path.
     */
    @GET
    suspend fun fetchUrl(@Url url: String): Response<AllServers2>
}
