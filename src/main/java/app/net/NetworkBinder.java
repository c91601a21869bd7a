/*
 * Passes each request on unchanged. Its network field is public and can be set by other code.
 */
package app.net;

import android.net.Network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class NetworkBinder implements Interceptor {

    public Network network;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
