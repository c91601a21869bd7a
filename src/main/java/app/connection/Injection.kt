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
        private var retrofit: Retrofit? = null

        private var distributionApi: DistributionApi? = null

        private var distributionRawApi: DistributionRawApi? = null

        private var reportApi: ReportApi? = null

        private var interceptorMarker: InterceptorMarker? = null

        /**
         * Branches are checked in order with isAssignableFrom, so a request for a supertype such
         * as Any matches the first branch and returns the Retrofit instance. Unknown classes throw
         * IllegalArgumentException.
         */
        fun <T> get(objectClass: Class<T>): T {
            if (objectClass.isAssignableFrom(Retrofit::class.java)) {
                // Double-checked creation: the unlocked read skips the lock once the field is set,
                // and the re-check inside stops two threads from both building it.
                return (retrofit as T?) ?: synchronized(Injection::class.java) {
                    if (retrofit == null) {
                        // runBlocking blocks the calling thread, with the lock held, until the
                        // Retrofit build finishes.
                        retrofit = runBlocking {
                            RetrofitHolder.INSTANCE.createRetrofitAsync().await()
                        }
                    }
                    retrofit as T
                }
            } else if (objectClass.isAssignableFrom(DistributionRawApi::class.java)) {
                return (distributionRawApi as T?) ?: synchronized(Injection::class.java) {
                    if (distributionRawApi == null) {
                        // Re-entering get while holding the same monitor works because JVM locks
                        // are reentrant. It also builds Retrofit first if needed.
                        distributionRawApi = get(Retrofit::class.java).create(
                            DistributionRawApi::class.java
                        )
                    }
                    distributionRawApi as T
                }
            } else if (objectClass.isAssignableFrom(DistributionApi::class.java)) {
                return (distributionApi as T?) ?: synchronized(Injection::class.java) {
                    if (distributionApi == null) {
                        distributionApi = get(Retrofit::class.java).create(
                            DistributionApi::class.java
                        )
                    }
                    distributionApi as T
                }
            } else if (objectClass.isAssignableFrom(ReportApi::class.java)) {
                return (reportApi as T?) ?: synchronized(Injection::class.java) {
                    if (reportApi == null) {
                        reportApi = get(Retrofit::class.java).create(
                            ReportApi::class.java
                        )
                    }
                    reportApi as T
                }
            } else if (objectClass.isAssignableFrom(InterceptorMarker::class.java)) {
                return (interceptorMarker as T?) ?: synchronized(Injection::class.java) {
                    if (interceptorMarker == null) {
                        interceptorMarker = get(Retrofit::class.java).create(
                            InterceptorMarker::class.java
                        )
                    }
                    interceptorMarker as T
                }
            } else throw IllegalArgumentException("Unknown Singleton class")
        }
    }
}
