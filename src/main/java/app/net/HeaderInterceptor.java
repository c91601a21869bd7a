/*
 * Replaces the headers of each outgoing request with the fixed set given at construction, then
 * passes the request down the chain.
 */
package app.net;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeaderInterceptor implements Interceptor {

    private final Headers headers;

    public HeaderInterceptor(Headers headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Request.Builder.headers swaps out the whole header set, so headers set earlier on this
        // request are dropped rather than merged.
        Request newRequest = request.newBuilder()
                .headers(headers)
                .build();
        return chain.proceed(newRequest);
    }
}
