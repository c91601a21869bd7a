package app.report;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import p.x.e_2;
import retrofit2.Response;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit endpoint sending a block to a caller-given URL with a t timestamp query.
 */
public interface ReportApi {

    @e_2
    Object report(@Url String url, @Query("t") long timestamp, @Query("block") String block,
            Continuation<? super Response<Unit>> continuation);

}
