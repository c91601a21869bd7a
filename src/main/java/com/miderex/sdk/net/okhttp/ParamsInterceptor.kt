/*
 * Adds a "pub" query parameter to outgoing OkHttp requests whose host differs from the configured
 * base URL. The parameter carries a JSON map of device and app fields that is XOR-masked, then
 * URL-safe Base64-encoded without padding. The encoded string is cached in encodedParams and
 * rebuilt only while paramsDirty is set. That flag starts true and is set again by a main-thread
 * observer whenever NetworkRepository's transport value changes the "n" entry. intercept blocks
 * its calling thread on the encode, which runs on AppConfigStore.dispatcher.
 */
package com.miderex.sdk.net.okhttp

import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import app.connection.AppConfigStore
import app.config2.ApiUrls
import app.net.DeviceInfo
import com.google.gson.reflect.TypeToken
import com.miderex.core.util.NoLog
import com.miderex.sdk.net.NetworkRepository
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean

internal class ParamsInterceptor : Interceptor {

    /**
     * Sent as "v" and read only once, when commonParams is built, so reassigning it later leaves
     * the map unchanged.
     */
    private var appVersion: Int = 1738

    /**
     * "n" starts at 100 and is replaced by each new transport value; any change forces the next
     * encode to rebuild the string.
     */
    private val commonParams = hashMapOf<String, Any>(
        "u" to DeviceInfo.uuid,
        "v" to appVersion,
        "p" to DeviceInfo.packageName,
        "s" to DeviceInfo.operatorCode,
        "c" to DeviceInfo.countryCode,
        "l" to DeviceInfo.localeTag,
        "o" to Build.VERSION.SDK_INT,
        "d" to DeviceInfo.screenSize,
        "b" to Build.BRAND,
        "m" to Build.MODEL,
        "n" to 100
    )

    private var encodedParams: String = ""
    /**
     * Starts true so the first intercepted request builds the encoding rather than sending the
     * empty cache.
     */
    private val paramsDirty = AtomicBoolean(true)

    init {
        GlobalScope.launch(Dispatchers.Main) {
            NetworkRepository.getInstance().transportLiveData.observeForever {
                // Equal values are ignored, so repeated identical transport updates do not trigger
                // re-encoding.
                if (it != commonParams["n"]) {
                    commonParams["n"] = it
                    paramsDirty.set(true)
                    NoLog.e("interceptor") { "network type changed to $it" }
                }
            }
        }
    }

    private fun encodeParametersAsync(): Deferred<String> = GlobalScope.async(AppConfigStore.dispatcher) {
        // compareAndSet lets only one caller clear the flag and rebuild; a concurrent caller
        // returns the current encodedParams, which may still be the previous value.
        if (paramsDirty.compareAndSet(true, false)) {
            NoLog.e("retrofit") { commonParams.toString() }
            val paramsString = AppConfigStore.gson.toJson(commonParams, object : TypeToken<HashMap<String, Any>>() {}.type)
            // every byte is XOR-masked with 0x4c before Base64 encoding
            val deviceInfo = paramsString
                .toByteArray()
                .map { (it.toInt() xor 0x4c).toByte() }
                .toByteArray()
            val encodedDeviceInfoArray = Base64.encode(deviceInfo, Base64.URL_SAFE or Base64.NO_WRAP)
            // Padding is stripped, e.g. 5 masked bytes encode to 8 characters ending in "=",
            // leaving 7.
            encodedParams = String(encodedDeviceInfoArray, Charset.forName("utf-8"))
                .replace("=", "")
                .also { NoLog.e("retrofit") { it } }
        } else {
            NoLog.e("interceptor"){ "using old common parameters" }
        }
        return@async encodedParams
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests to the base URL's own host pass through unmodified, with only the cache
        // response code logged.
        if (commonParams.isEmpty() || Uri.parse(ApiUrls.INSTANCE.baseUrl).host == request.url.host) {
            return chain.proceed(request).apply {
                NoLog.e("retrofit") { "cache response code is=${cacheResponse?.code}" }
            }
        }
        val url = request.url.newBuilder().apply {
            scheme(request.url.scheme)
            host(request.url.host)
            // waits on the calling thread for the encoded parameters
            val finalEncodedParams = runBlocking { encodeParametersAsync().await() }
            // An empty encoding adds no "pub" parameter, so the request goes out with its original
            // query.
            if (!TextUtils.isEmpty(finalEncodedParams)) {
                addQueryParameter("pub", finalEncodedParams)
            }
        }
        val newRequestBuilder = request.newBuilder().apply {
            // Method and body are carried over unchanged; only the URL differs from the original
            // request.
            method(request.method, request.body)
            url(url.build())
        }
        return chain.proceed(newRequestBuilder.build())
    }
}
