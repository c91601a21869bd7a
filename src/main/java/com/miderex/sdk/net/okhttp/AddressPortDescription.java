/*
 * Lazy log-message supplier for a one-address socket request. invoke returns text such as
 * "host=localhost, port=443", and it reads the host name through InetAddress.getHostName only when
 * the message is built.
 */
package com.miderex.sdk.net.okhttp;

import java.net.InetAddress;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AddressPortDescription extends Lambda implements Function0 {
    public final InetAddress address;
    public final int port;

    public AddressPortDescription(InetAddress address, int port) {
        super(0);
        this.address = address;
        this.port = port;
    }

    @Override
    public final Object invoke() {
        return "host=" + this.address.getHostName() + ", port=" + this.port;
    }
}
