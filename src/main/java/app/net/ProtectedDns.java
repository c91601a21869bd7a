/*
 * Resolves host names for OkHttp and splits them into protected hosts and all others. Every
 * address found for a host not in protectedHosts is added to HostAddressCache; protected hosts are
 * only logged. When ApiUrls.localServer is set, every name resolves to the local server's host,
 * but the protected check still uses the requested name. A NullPointerException from the system
 * resolver is rethrown as UnknownHostException, so OkHttp treats it as an ordinary lookup failure.
 */
package app.net;

import app.config2.ApiUrls;
import okhttp3.HttpUrl;

import com.miderex.core.util.NoLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;

import okhttp3.Dns;

public final class ProtectedDns implements Dns {

    public static final Companion Companion = new Companion();

    /**
     * Static, so it is shared by every ProtectedDns. Each constructor call re-adds the two
     * defaults, and the set ignores the duplicates.
     */
    public static final Set<String> protectedHosts = new LinkedHashSet<>();

    public ProtectedDns() {
        // Add defaults
        Companion.addProtectedHost("www.google.com");
        Companion.addProtectedHost("www.facebook.com");
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            String localServer = ApiUrls.localServer;
            InetAddress[] allByName = InetAddress.getAllByName(localServer != null ? HttpUrl.get(localServer).host() : hostname);
            List<InetAddress> list = ArraysKt.toList(allByName);

            // The check uses the requested name, not the resolved one, so the redirect to a local
            // server does not change which hosts count as protected.
            if (!protectedHosts.contains(hostname)) {
                for (InetAddress address : list) {
                    HostAddressCache.INSTANCE.getHostAddresses().add(address.getHostAddress());
                }

                NoLog.e("protected", new UnprotectedLogMessage(hostname));
            } else {
                NoLog.e("protected", new ProtectedLogMessage(hostname));
            }

            return list;
        } catch (NullPointerException nullPointerException) {
            UnknownHostException unknownHostException =
                    new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            // Keeps the original exception as the cause, so its stack trace stays visible in the
            // failure.
            unknownHostException.initCause(nullPointerException);
            throw unknownHostException;
        }
    }

    public static final class Companion {

        public Companion() {
        }

        public final void addProtectedHost(String hostname) {
            protectedHosts.add(hostname);
        }
    }
}
