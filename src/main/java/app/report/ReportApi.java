package app.report;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.Response;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit endpoint sending a block to a caller-given URL with a t timestamp query.
 */
public interface ReportApi {

    @GET
    Object report(@Url String url, @Query("t") long timestamp, @Query("block") String block,
            Continuation<? super Response<Unit>> continuation);

}
