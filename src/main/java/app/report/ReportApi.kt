package app.report

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit endpoint sending a block to a caller-given URL with a t timestamp query.
 */
interface ReportApi {

    @GET
    suspend fun report(@Url url: String, @Query("t") time: Long, @Query("block") data: String): Response<Unit>

}
