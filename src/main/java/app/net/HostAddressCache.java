package app.net;

import java.util.HashSet;

/**
 * Global set of IP addresses resolved for unprotected hosts.
 */
public final class HostAddressCache {

    public static final HostAddressCache INSTANCE = new HostAddressCache();

    /**
     * Plain HashSet, not thread-safe under concurrent DNS lookups.
     */
    public static final HashSet<String> hostAddresses = new HashSet<>(20);

    private HostAddressCache() {
    }

    public final HashSet<String> getHostAddresses() {
        return hostAddresses;
    }
}
