package app.serverlist;

import com.miderex.sdk.connection.model.AllServers2;

import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Same endpoints as DistributionApi but yields the parsed body only.
 */
public interface DistributionRawApi {

    @GET("https://dist-service.example/psdk/pa/v3/dist")
    Object fetchDistribution(
            @Query("p") String query,
            Continuation<? super AllServers2> continuation);

    /**
     * Caller supplies the full URL.
     */
    @GET
    Object fetchUrl(@Url String url, Continuation<? super AllServers2> continuation);
}
