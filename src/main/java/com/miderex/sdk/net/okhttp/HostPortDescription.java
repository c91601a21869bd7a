/*
 * Log-message supplier for a plain host-and-port socket request. invoke joins the fields as given,
 * so host "h" and port 8080 give "host=h, port=8080".
 */
package com.miderex.sdk.net.okhttp;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class HostPortDescription extends Lambda implements Function0 {
    public final String host;
    public final int port;

    public HostPortDescription(String host, int port) {
        super(0);
        this.host = host;
        this.port = port;
    }

    @Override
    public final Object invoke() {
        return "host=" + this.host + ", port=" + this.port;
    }
}
