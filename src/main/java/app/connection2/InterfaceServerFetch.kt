/*
 * Parses trimmed JSON into AllServers2 through the shared Gson instance; Gson returns null for
 * null input.
 */
package app.connection2

import app.connection.AppConfigStore
import com.miderex.sdk.connection.model.AllServers2

internal fun interfaceServerFetch(it: String?): AllServers2? {
    return AppConfigStore.gson.fromJson(
        it?.trim(),
        AllServersTypeToken().type
    )
}
