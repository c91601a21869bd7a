/*
 * Builds the log line that HostsFile.cache emits when it stores an address, naming the hostname
 * and the address; the text is built only when invoke is called.
 */
package com.miderex.core.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.net.InetAddress;

public final class StoreHostLogMessage extends Lambda<String> implements Function0<String> {
    private final String hostname;
    private final InetAddress address;

    public final String invoke() {
        return "dns store host " + this.hostname + " address " + this.address + " in cache";
    }

    public StoreHostLogMessage(String domain, InetAddress address) {
        super(0);
        this.hostname = domain;
        this.address = address;
    }
}
