// Stand-in for the maker's log-upload library (app.sdk.kit.log.upload): where and how LogService uploads events.
package app.sdk.kit.log.upload

class LogRequest(val baseUrl: String, val path: String, val compress: Boolean, val retry: Boolean) {
    class Builder {
        private var baseUrl = ""
        private var path = ""
        private var compress = false
        private var retry = false

        fun setBaseUrl(url: String) = apply { baseUrl = url }
        fun setPath(path: String) = apply { this.path = path }
        fun setCompress(compress: Boolean) = apply { this.compress = compress }
        fun setRetry(retry: Boolean) = apply { this.retry = retry }
        fun build() = LogRequest(baseUrl, path, compress, retry)
    }
}
