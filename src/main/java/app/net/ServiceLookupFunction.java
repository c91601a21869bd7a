/*
 * Supplier that fetches the InterceptorMarker from Injection each time it is invoked.
 * RetrofitHolder uses it as the initializer of a lazy value.
 */
package app.net;

import app.connection.Injection;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServiceLookupFunction extends Lambda<InterceptorMarker> implements Function0<InterceptorMarker> {

    public static final ServiceLookupFunction INSTANCE = new ServiceLookupFunction();

    public ServiceLookupFunction() {
        super(0);
    }

    @Override
    public InterceptorMarker invoke() {
        return Injection.Companion.get(InterceptorMarker.class);
    }
}
