// Stand-in for the maker's install-attribution library (common.core.service.install): reads the two attribution
// string forms MapEncoder writes: V1 "NMTP:k=v`k=v", V2 a URL query "k=v&k=v".
package common.core.service.install.manager.parser

import java.net.URLDecoder

open class InstallParser(private val prefix: String, private val entrySeparator: Char) {
    private val values = HashMap<String, String>()

    fun parse(text: String?) {
        values.clear()
        val body = text?.removePrefix(prefix) ?: return
        for (entry in body.split(entrySeparator)) {
            val at = entry.indexOf('=')
            // a value with a bad %-escape is kept as it came
            val value = entry.substring(at + 1)
            if (at > 0) values[entry.substring(0, at)] = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
        }
    }

    fun get(key: String): String? = values[key]
    fun getPub(): String? = get("pub")
    fun getSubpub(): String? = get("subpub")
}

class V1InstallParser : InstallParser("NMTP:", '`')

class V2InstallParser : InstallParser("", '&')
