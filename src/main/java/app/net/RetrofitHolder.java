/*
 * Holds the process-wide OkHttp client and Retrofit instance used for API calls. Both are public
 * static fields, shared with RetrofitAsyncTask. getOkHttpClient builds the client on its first
 * call, with ProtectedDns, a protected socket factory and four interceptors. createRetrofitAsync
 * starts RetrofitAsyncTask on the IO dispatcher, which wraps that same client in Retrofit.
 */
package app.net;

import app.config2.ApiUrls;

import com.miderex.sdk.net.okhttp.ParamsInterceptor;
import com.miderex.sdk.net.okhttp.ProtectedSocketFactory;

import kotlin.LazyKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class RetrofitHolder {

    public static OkHttpClient okHttpClient;
    public static Retrofit retrofit;

    public static final RetrofitHolder INSTANCE = new RetrofitHolder();

    static {
        // The lazy lookup of the interceptor marker is created but not kept
        LazyKt.lazy(ServiceLookupFunction.INSTANCE);
    }

    private RetrofitHolder() {
    }

    public final Deferred<Retrofit> createRetrofitAsync() {
        // Each call launches a new coroutine, but once Retrofit has been built they all return the
        // same instance.
        return BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                new RetrofitAsyncTask(null));
    }

    public final OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {

            // Default interceptor
            ParamsInterceptor paramsInterceptor = new ParamsInterceptor();

            // Create header
            Headers headers = Headers.of(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.87 Safari/537.36"
            );

            // Application interceptors run in the order they are added, so the base URL rewrite
            // happens first and every later interceptor sees the rewritten URL.
            okHttpClient = new OkHttpClient.Builder()
                    .dns(new ProtectedDns())
                    .addInterceptor(new BaseUrlInterceptor(ApiUrls.INSTANCE.getBaseUrl()))
                    .addInterceptor(paramsInterceptor)
                    .addInterceptor(new HeaderInterceptor(headers))
                    .addInterceptor(new AesDecryptInterceptor())
                    .socketFactory(ProtectedSocketFactory.companion.getInstance())
                    .build();
        }
        return okHttpClient;
    }
}
