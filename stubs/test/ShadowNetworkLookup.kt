// Stand-in for a network's own name lookup under Robolectric: Network.getByName resolves through a
// hidden InetAddress method the JVM lacks, so it hands on to the JVM's resolver.
package com.miderex.core

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    /**
     * Ignores the network, unlike Android's per-network lookup.
     */
    @Implementation
    protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
