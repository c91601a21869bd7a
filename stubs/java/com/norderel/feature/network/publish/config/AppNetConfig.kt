// Stand-in for the maker's network library (com.norderel.feature.network): its configuration, what the app hands
// it (crash reporter, public-parameter provider, developer bucket), and the two interfaces the app implements.
package com.norderel.feature.network.publish.config

interface ParamProvider {
    fun getAllPublicParams(): Map<String, String>
    fun getAppLocale(): String
    fun getAppRegion(): String
    fun getExtraPublicParam(): Map<String, String>
    fun getStartType(): String
}

interface CrashReporter {
    fun report(throwable: Throwable)
    fun report(throwable: Throwable, desc: String?)
    fun report(desc: String)
}

class AppNetConfig(val appName: String, val crashReporter: CrashReporter?, val paramProvider: ParamProvider?, val debugBucketId: Int?) {
    class Builder(private val appName: String) {
        private var crashReporter: CrashReporter? = null
        private var paramProvider: ParamProvider? = null
        private var debugBucketId: Int? = null

        fun configCrashReporter(reporter: CrashReporter) = apply { crashReporter = reporter }
        fun configParamProvider(provider: ParamProvider) = apply { paramProvider = provider }
        fun debugBucketID(bucket: Int) = apply { debugBucketId = bucket }
        fun build() = AppNetConfig(appName, crashReporter, paramProvider, debugBucketId)
    }
}
