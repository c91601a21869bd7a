/*
 * Builds the log line that HostsFile.resolve emits on a cache hit, naming the hostname and the
 * first address in the list. The list must not be empty when invoke runs, since first throws on an
 * empty list.
 */
package com.miderex.core.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;

import java.net.InetAddress;
import java.util.List;

public final class FindHostLogMessage extends Lambda<String> implements Function0<String> {
    private final String hostname;
    private final List addresses;

    public final String invoke() {
        return "dns find host " + this.hostname + " address " + (InetAddress)CollectionsKt.first(this.addresses) + " in cache";
    }


    public FindHostLogMessage(String hostname, List addresses) {
        super(0);
        this.hostname = hostname;
        this.addresses = addresses;
    }
}
