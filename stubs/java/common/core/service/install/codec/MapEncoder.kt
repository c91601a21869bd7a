// Stand-in for the maker's install-attribution library (common.core.service.install): writes a map as
// prefix + key<kv>value<entry>..., values URL-encoded; the default form is a URL query (k=v&k=v).
package common.core.service.install.codec

import java.net.URLEncoder

object MapEncoder {
    @JvmStatic
    fun encode(data: Map<String, String?>, prefix: String, entrySeparator: Char, keyValueSeparator: Char): String =
        prefix + data.entries.filter { it.value != null }
            .joinToString(entrySeparator.toString()) { it.key + keyValueSeparator + URLEncoder.encode(it.value, "UTF-8") }

    @JvmStatic
    fun encode(data: Map<String, String?>): String = encode(data, "", '&', '=')
}
