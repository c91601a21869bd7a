/*
 * Lazy log text, built only when invoked, that names a host ProtectedDns found in its protected
 * set.
 */
package app.net;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ProtectedLogMessage extends Lambda<Object> implements Function0<Object> {

    private final String hostname;

    public ProtectedLogMessage(String hostname) {
        super(0);
        this.hostname = hostname;
    }

    @Override
    public Object invoke() {
        return hostname + " use vpn";
    }
}
