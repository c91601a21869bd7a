package app.serverlist;

import com.miderex.sdk.connection.model.AllServers2;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit service returning the full response, so callers can inspect status and headers.
 */
public interface DistributionApi {

    /**
     * Absolute URL here bypasses the Retrofit base URL for this call.
     */
    @GET("https://dist-service.example/psdk/pa/v3/dist")
    Object fetchDistribution(
            @Query("p") String query,
            Continuation<? super Response<AllServers2>> continuation);

    /**
     * Fetches from a caller-supplied absolute URL instead of a fixed path.
     */
    @GET
    Object fetchUrl(@Url String url, Continuation<? super Response<AllServers2>> continuation);
}
