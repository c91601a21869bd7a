package com.free.vpn.norderel.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.config2.ApiUrls
import app.net.BaseUrlInterceptor
import app.net.ProtectedDns
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.VpnApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random

/**
 * The speed test page: measures ping, jitter, download and upload against the speed test host,
 * then opens TestResultActivity with the figures; "Test Again" there runs it once more.
 */
class SpeedTestFragment : Fragment() {

    companion object {
        private const val PREFS = "speed_test"
        private const val SPEED_TEST_URL = "http://speedtest.backend.example"

        /** A value the speed test keeps between runs (the last figures), or null. */
        @JvmStatic
        fun getCachedValue(key: String): String? =
            VpnApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
    }

    /**
     * Blocks a second run while one is in progress. It is cleared when the run ends, whether it
     * succeeded or failed.
     */
    private var testing = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_speed_test, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.speedStart).setOnClickListener { startTest() }
    }

    override fun onResume() {
        super.onResume()
        if (NetworkTestActivity.isAutoStartTest()) {
            // Cleared before starting, so a later resume does not start another run.
            NetworkTestActivity.setAutoStartTest(false)
            startTest()
        }
    }

    /**
     * Does nothing once the view is gone.
     */
    private fun show(id: Int, text: String) {
        view?.findViewById<TextView>(id)?.text = text
    }

    private fun setTesting(value: Boolean) {
        testing = value
        (activity as? NetworkTestActivity)?.setTestState(value)
        view?.findViewById<View>(R.id.speedState)?.visibility = if (value) View.VISIBLE else View.INVISIBLE
        view?.findViewById<View>(R.id.speedStart)?.isEnabled = !value
    }

    private fun startTest() {
        if (testing) return
        setTesting(true)
        // Each figure resets to a dash, so a failed step leaves dashes for whatever was not
        // measured.
        listOf(R.id.speedPing, R.id.speedJitter, R.id.speedDownload, R.id.speedUpload).forEach { show(it, "-") }
        val tester = SpeedTester(SPEED_TEST_URL)
        val started = System.currentTimeMillis()
        viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching {
                // Each step runs on IO and is shown on the main thread before the next. A throw at
                // any step skips the rest.
                val (ping, jitter) = withContext(Dispatchers.IO) { tester.ping() }
                show(R.id.speedPing, "$ping ms")
                show(R.id.speedJitter, "$jitter ms")
                val download = withContext(Dispatchers.IO) { tester.download() }
                show(R.id.speedDownload, "$download Mbps")
                val upload = withContext(Dispatchers.IO) { tester.upload() }
                show(R.id.speedUpload, "$upload Mbps")
                mapOf(
                    TestResultActivity.TEST_RESULT_PING to ping.toString(),
                    TestResultActivity.TEST_RESULT_JITTERS to jitter.toString(),
                    TestResultActivity.TEST_RESULT_DOWNLOAD to download,
                    TestResultActivity.TEST_RESULT_UPLOAD to upload
                )
            }
            // Runs before either branch, so the start button is enabled again whatever the result.
            setTesting(false)
            result.onSuccess { figures ->
                val prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                figures.forEach { (key, value) -> prefs.putString(key, value) }
                prefs.apply()
                val intent = Intent(requireContext(), TestResultActivity::class.java)
                figures.forEach { (key, value) -> intent.putExtra(key, value) }
                // The whole run's length in ms, as a Long.
                intent.putExtra(TestResultActivity.TEST_RESULT_TIME, System.currentTimeMillis() - started)
                startActivityForResult(intent, TestResultActivity.TEST_RESULT_CODE)
            }.onFailure {
                Toast.makeText(requireContext(), "Speed test failed, please check your network", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // "Test Again" on the result screen
        if (requestCode == TestResultActivity.TEST_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            startTest()
        }
    }
}

/**
 * Measures against a speed test host (GET /speed/ping, GET /speed.bin, POST /speed/upload), through
 * the app's host rewriting so the setting vpn.localServer reaches it too.
 */
internal class SpeedTester(private val baseUrl: String) {

    private val client = OkHttpClient.Builder().dns(ProtectedDns())
        .addInterceptor(BaseUrlInterceptor(ApiUrls.INSTANCE.baseUrl)).build()

    /** Round trips on one kept connection: their mean (ping) and mean change (jitter), in ms. */
    fun ping(samples: Int = 5): Pair<Long, Long> {
        val request = Request.Builder().url("$baseUrl/speed/ping").build()
        // The range is inclusive: 6 calls for samples = 5, leaving 5 times after the drop.
        val times = (0..samples).map {
            val start = System.nanoTime()
            // The body is read to the end so the connection can be reused by the next call.
            client.newCall(request).execute().use { check(it.isSuccessful) { "ping ${it.code}" }; it.body?.bytes() }
            (System.nanoTime() - start) / 1_000_000
        }.drop(1) // the first one opens the connection
        // E.g. times 20, 24, 22 give changes 4 and 2, so jitter is 3. With fewer than two times
        // the NaN average becomes 0.
        val jitter = times.zipWithNext { a, b -> abs(a - b) }.average()
        return times.average().toLong() to jitter.toLong()
    }

    /** Download speed in Mbps. */
    fun download(): String {
        val start = System.nanoTime()
        var bytes = 0L
        client.newCall(Request.Builder().url("$baseUrl/speed.bin").build()).execute().use {
            check(it.isSuccessful) { "download ${it.code}" }
            val stream = it.body!!.byteStream()
            val buffer = ByteArray(65536)
            while (true) {
                val n = stream.read(buffer)
                if (n < 0) break
                bytes += n
            }
        }
        return mbps(bytes, System.nanoTime() - start)
    }

    /** Upload speed in Mbps. */
    fun upload(size: Int = 1024 * 1024): String {
        // Random bytes give a payload that compression cannot shrink.
        val body = Random.nextBytes(size).toRequestBody()
        val start = System.nanoTime()
        client.newCall(Request.Builder().url("$baseUrl/speed/upload").post(body).build()).execute().use {
            check(it.isSuccessful) { "upload ${it.code}" }
        }
        // The time includes waiting for the response, not only sending.
        return mbps(size.toLong(), System.nanoTime() - start)
    }

    /**
     * E.g. 1 MiB in 1 s: 1048576 * 8 * 1000 / 1e9 = 8.39 Mbps. The nanos floor of 1 avoids
     * dividing by zero.
     */
    private fun mbps(bytes: Long, nanos: Long) =
        String.format(Locale.US, "%.2f", bytes * 8 * 1000.0 / nanos.coerceAtLeast(1))
}
