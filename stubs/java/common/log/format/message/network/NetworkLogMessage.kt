// Stand-in for the maker's log-message library: the text logged when the network changes.
package common.log.format.message.network

import android.net.Network

class NetworkLogMessage(private val network: Network?) : () -> String {
    override fun invoke() = "network changed to $network"
}
