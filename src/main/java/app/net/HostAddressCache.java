package app.net;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Global set of IP addresses resolved for unprotected hosts.
 */
public final class HostAddressCache {

    public static final HostAddressCache INSTANCE = new HostAddressCache();

    /**
     * Synchronized, as DNS lookups add to it while sockets check it.
     */
    public static final Set<String> hostAddresses = Collections.synchronizedSet(new HashSet<>(20));

    private HostAddressCache() {
    }

    public final Set<String> getHostAddresses() {
        return hostAddresses;
    }
}
