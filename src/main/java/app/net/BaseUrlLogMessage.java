/*
 * Lazily built log text for BaseUrlInterceptor's path rewrite. It lists the original base URL, the
 * current base URI, and each path piece used to compute the final path. Because it is a Function0,
 * the string is assembled only if invoke is called, so nothing is concatenated when the message is
 * not needed.
 */
package app.net;

import android.net.Uri;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Request;

public final class BaseUrlLogMessage extends Lambda<Object> implements Function0<Object> {

    private final String newPathBase;
    private final String oldPath;
    private final String oldPathBase;
    private final String newPathFinal;
    private final BaseUrlInterceptor interceptor;
    private final Uri newBaseUri;

    public BaseUrlLogMessage(
            String newPathBase,
            String oldPath,
            String oldPathBase,
            String newPathFinal,
            BaseUrlInterceptor interceptor,
            Uri newBaseUri,
            Request request) {
        // Arity 0 matches Function0's no-argument invoke.
        super(0);
        this.newPathBase = newPathBase;
        this.oldPath = oldPath;
        this.oldPathBase = oldPathBase;
        this.newPathFinal = newPathFinal;
        this.interceptor = interceptor;
        this.newBaseUri = newBaseUri;
    }

    @Override
    public Object invoke() {
        // Null fields print as "null", both through String.valueOf and through plain
        // concatenation, so a missing path still yields a readable line.
        return "old initial url=" + interceptor.originalUrl + " current base url=" + String.valueOf(newBaseUri)
                + " newPathBase=" + newPathBase + " oldPath=" + oldPath + " oldPathBase=" + oldPathBase
                + " newPathFinal=" + newPathFinal;
    }
}
