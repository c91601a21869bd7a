/*
 * A function object that returns the shared DistributionApi from Injection.
 */
package app.connection

import app.serverlist.DistributionApi

class SingletonLookup : () -> DistributionApi {
    override fun invoke(): DistributionApi =
        Injection.get(DistributionApi::class.java)
}
