// Stand-in for the maker's remote-config service (ads.remoteconfig.builder): where AdConfigRegistry fetches the
// remote config from.
package ads.remoteconfig.builder

import android.content.Context

class AdConfig(val context: Context, val baseUrl: String, val path: String, val timeout: Long)

class AdConfigBuilder(private val context: Context) {
    private var baseUrl = ""
    private var path = ""
    private var timeout = 0L

    fun setBaseUrl(url: String) = apply { baseUrl = url }
    fun setPath(path: String) = apply { this.path = path }
    fun setTimeout(timeout: Long) = apply { this.timeout = timeout }
    fun build() = AdConfig(context, baseUrl, path, timeout)
}
