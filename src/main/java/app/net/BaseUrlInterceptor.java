package app.net;

import android.net.Uri;
import android.text.TextUtils;

import app.config2.ApiUrls;

import com.miderex.core.util.NoLog;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Rewrites requests aimed at the original host so they use the current base URL's scheme, host and
 * path prefix.
 */
public final class BaseUrlInterceptor implements Interceptor {

    public final String originalUrl;
    public final Uri originalUri;

    public BaseUrlInterceptor(String url) {
        originalUrl = url;
        originalUri = Uri.parse(url);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // With the local server set, every host keeps its name but is reached over its scheme and
        // port; ProtectedDns resolves the name to the local server.
        String localServer = ApiUrls.localServer;
        if (localServer != null) {
            HttpUrl local = HttpUrl.get(localServer);
            return chain.proceed(request.newBuilder().url(request.url().newBuilder()
                    .scheme(local.scheme()).port(local.port()).build()).build());
        }

        // Other hosts pass through untouched.
        if (!Intrinsics.areEqual(request.url().host(), originalUri.getHost())) {
            return chain.proceed(request);
        }

        // Read on every request, so base URL changes apply without rebuilding the client.
        Uri newBaseUrl = Uri.parse(ApiUrls.INSTANCE.getBaseUrl());

        HttpUrl.Builder newUrlBuilder = request.url().newBuilder();

        // Override scheme,host (http<->https)
        String scheme = newBaseUrl.getScheme();
        newUrlBuilder.scheme(scheme == null ? request.url().scheme() : scheme);

        // Override host (khi api config change domain.tld or domain2.tld)
        String host = newBaseUrl.getHost();
        newUrlBuilder.host(host == null ? request.url().host() : host);

        // Append extract path from newBaseUrl to request url
        // Sometimes new base url not same with original base url, need to replace duplicated path
        // Example: origin base is domain.tld/path, new base is domain2.tld/path2/path3
        // Then request with domain.tld/path/api-endpoint should redirect to domain2.tld/path2/path3/api-endpoint,
        // then append extract path from newBaseUrl to request url
        String newPathBase = newBaseUrl.getEncodedPath();
        String oldPath = request.url().encodedPath();
        String oldPathBase;
        // A root original path strips nothing; any other path is removed from the request path.
        if (Intrinsics.areEqual(originalUri.getEncodedPath(), "/")) {
            oldPathBase = "";
        } else {
            String originalPath = originalUri.getEncodedPath();
            oldPathBase = originalPath == null ? "" : originalPath;
        }
        // Example: original base /path and new base /path2/path3/ turn /path/api into
        // /path2/path3//api, then /path2/path3/api. Only the leading prefix is removed.
        String newPathFinal = newPathBase != null
                ? StringsKt.replace(newPathBase + StringsKt.removePrefix(oldPath, oldPathBase), "//", "/", false)
                : null;

        // Message is built lazily through the lambda.
        NoLog.e("FirebaseRepository", new BaseUrlLogMessage(newPathBase, oldPath, oldPathBase, newPathFinal,
                this, newBaseUrl, request));

        // When there is no new path, the original path is kept.
        if (!TextUtils.isEmpty(newPathFinal)) {
            newUrlBuilder.encodedPath(newPathFinal);
        }

        Request newRequest = request.newBuilder()
                .url(newUrlBuilder.build())
                .build();

        return chain.proceed(newRequest);
    }
}
