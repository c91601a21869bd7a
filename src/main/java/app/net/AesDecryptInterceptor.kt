/*
 * Rewrites OkHttp responses from the API host whose Content-Type marks an encrypted body. The body
 * is decrypted through AppConfigStore.AesHelper and returned as a JSON response. Requests to other
 * hosts pass through untouched. runBlocking holds the calling network thread until decryption
 * finishes.
 */
package app.net

import android.net.Uri
import app.config.AppEnvironment
import app.config2.ApiUrls
import app.connection.AppConfigStore
import com.miderex.core.util.NoLog
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class AesDecryptInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val uri = Uri.parse(ApiUrls.INSTANCE.baseUrl)
        // Only responses from the API host may carry an encrypted body
        if (uri.host != request.url.host) {
            return chain.proceed(request)
        }
        // Only an exact header match is decrypted, so a value carrying extra parameters such as a
        // charset passes through as is.
        val response = chain.proceed(request)
        val header = response.header("Content-Type")
        if (header == "application/lightsail-encrypted") {
            // bytes() consumes the body, which is why a new body must be built below rather than
            // returning the old response.
            val bytes = response.body?.bytes()
            if (bytes != null) {
                var decoded = ""
                runBlocking {
                    // A null decryption result becomes an empty string, which yields an empty JSON
                    // body.
                    decoded = AppConfigStore.AesHelper.decodeAsync(
                        AppEnvironment.getInstance().context,
                        String(bytes).trim(),
                        null
                    ).await() ?: ""
                }
                NoLog.e("retrofit") { "before=" + String(bytes) + " \ndecode after is " + decoded }
                // Replace the encrypted body with the decrypted JSON
                val builder = response.newBuilder()
                builder.body(
                    decoded.trim()
                        .toResponseBody("application/json;charset=utf-8".toMediaType())
                )
                // The header is overwritten as well, so later converters read the body as JSON.
                builder.header("Content-Type", "application/json;charset=utf-8")
                return builder.build()
            }
        }
        return response
    }
}
