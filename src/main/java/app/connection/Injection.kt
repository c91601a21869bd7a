package app.connection

import app.net.InterceptorMarker
import app.net.RetrofitHolder
import app.report.ReportApi
import app.serverlist.DistributionApi
import app.serverlist.DistributionRawApi
import kotlinx.coroutines.runBlocking
import retrofit2.Retrofit

/**
 * Lazily built singletons: every API client shares one Retrofit instance, and all creation is serialized
 * on the Injection class lock.
 */
class Injection {
    companion object {
        private var service: Retrofit? = null

        private var cache: DistributionApi? = null

        private var secondaryCache: DistributionRawApi? = null

        private var store: ReportApi? = null

        private var network: InterceptorMarker? = null

        /**
         * Branches are checked in order with isAssignableFrom, so a request for a supertype such
         * as Any matches the first branch and returns the Retrofit instance. Unknown classes throw
         * IllegalArgumentException.
         */
        fun <T> get(objectClass: Class<T>): T {
            if (objectClass.isAssignableFrom(Retrofit::class.java)) {
                // Double-checked creation: the unlocked read skips the lock once the field is set,
                // and the re-check inside stops two threads from both building it.
                return (service as T?) ?: synchronized(Injection::class.java) {
                    if (service == null) {
                        // runBlocking blocks the calling thread, with the lock held, until the
                        // Retrofit build finishes.
                        val value = runBlocking {
                            RetrofitHolder.INSTANCE.createRetrofitAsync().await()
                        }
                        service = value
                    }
                    service as T
                }
            } else if (objectClass.isAssignableFrom(DistributionRawApi::class.java)) {
                return (secondaryCache as T?) ?: synchronized(Injection::class.java) {
                    if (secondaryCache == null) {
                        // Re-entering get while holding the same monitor works because JVM locks
                        // are reentrant. It also builds Retrofit first if needed.
                        val value = get(Retrofit::class.java).create(
                            DistributionRawApi::class.java
                        )
                        secondaryCache = value
                    }
                    secondaryCache as T
                }
            } else if (objectClass.isAssignableFrom(DistributionApi::class.java)) {
                return (cache as T?) ?: synchronized(Injection::class.java) {
                    if (cache == null) {
                        val value = get(Retrofit::class.java).create(
                            DistributionApi::class.java
                        )
                        cache = value
                    }
                    cache as T
                }
            } else if (objectClass.isAssignableFrom(ReportApi::class.java)) {
                return (store as T?) ?: synchronized(Injection::class.java) {
                    if (store == null) {
                        val value = get(Retrofit::class.java).create(
                            ReportApi::class.java
                        )
                        store = value
                    }
                    store as T
                }
            } else if (objectClass.isAssignableFrom(InterceptorMarker::class.java)) {
                return (network as T?) ?: synchronized(Injection::class.java) {
                    if (network == null) {
                        val value = get(Retrofit::class.java).create(
                            InterceptorMarker::class.java
                        )
                        network = value
                    }
                    network as T
                }
            } else throw IllegalArgumentException("Unknown Singleton class")
        }
    }
}
