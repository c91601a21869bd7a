/*
 * Trims the input and suspends on the AES helper's async decode, using the app context.
 */
package app.connection2

import app.config.AppEnvironment
import app.connection.AppConfigStore

internal suspend fun decode(data: String): String? {
    val ctx = AppEnvironment.holder.getInstance().context()
    return AppConfigStore.AesHelper.decodeAsync(ctx, data.trim(), null).await()
}
