package com.free.vpn.shoora.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import lib.base.download.callback.DownloadListener
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a promoted app's APK into the cache's downloads folder on a background thread and reports the end to
 * the listener on the main thread.
 */
class VpnDownloaderImpl {
    private var listener: DownloadListener? = null

    fun setListener(listener: DownloadListener) {
        this.listener = listener
    }

    fun download(context: Context, name: String, url: String) {
        // The main-thread handler is built here, so the result is always delivered on the main
        // thread, not on the worker.
        val main = Handler(Looper.getMainLooper())
        Thread {
            // A second download with the same name overwrites the earlier file.
            val file = File(File(context.cacheDir, "downloads").apply { mkdirs() }, "$name.apk")
            // null means success. Any other value is the message handed to onDownloadFailed, for
            // example "http 404".
            val error = try {
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) "http ${response.code}"
                    else { file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }; null }
                }
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
            // listener is read when this runs, so one set after download started still receives
            // the result.
            main.post {
                if (error == null) listener?.onDownloadComplete(context, file.path) else listener?.onDownloadFailed(context, error)
            }
        }.start()
    }
}
