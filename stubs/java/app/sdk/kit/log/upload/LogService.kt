// Stand-in for the maker's log-upload library (app.sdk.kit.log.upload): keeps the events sent and POSTs them, as
// {"events": [{"name", "time", "params"}]} (gzip when the request says compress), to the request's base URL and
// path (the stand-in server when vpn.localServer is set); with retry on, a failed batch is kept for the next upload.
package app.sdk.kit.log.upload

import app.config2.ApiUrls
import app.net.BaseUrlInterceptor
import app.net.ProtectedDns
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class LogService {
    private val pending = ArrayList<JSONObject>()
    private var request: LogRequest? = null
    private val executor = Executors.newSingleThreadExecutor()
    private val client by lazy {
        OkHttpClient.Builder().dns(ProtectedDns()).addInterceptor(BaseUrlInterceptor(ApiUrls.INSTANCE.baseUrl)).build()
    }

    /** Sets where the events go and uploads those waiting. */
    fun send(request: LogRequest) {
        this.request = request
        flush()
    }

    fun add(event: JSONObject, now: Boolean) {
        synchronized(pending) { pending.add(event) }
        if (now || request != null) flush()
    }

    fun flush() {
        executor.execute { upload() }
    }

    private fun upload() {
        val target = request ?: return
        val batch = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
        if (batch.isEmpty()) return
        var body = JSONObject().put("events", JSONArray(batch)).toString().toByteArray()
        val builder = Request.Builder().url(target.baseUrl + target.path)
        if (target.compress) {
            body = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray()
            builder.header("Content-Encoding", "gzip")
        }
        val ok = try {
            client.newCall(builder.post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
        if (!ok && target.retry) synchronized(pending) { pending.addAll(0, batch) }
    }
}
