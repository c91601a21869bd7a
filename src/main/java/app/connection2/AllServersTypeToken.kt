/*
 * Captures the generic AllServers2 type so Gson can deserialize into it.
 */
package app.connection2

import com.google.gson.reflect.TypeToken
import com.miderex.sdk.connection.model.AllServers2

internal class AllServersTypeToken : TypeToken<AllServers2>()
