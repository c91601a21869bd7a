/*
 * Runs a four-step network check screen. A tap fades the start button out, then the steps run one
 * after another in the fragment's lifecycle scope, and each row shows a spinner and then a pass or
 * fail icon. The steps are a device connectivity check, a ping of the current server, and HTTP
 * reachability checks of two public hosts; each step is cut off after 20 seconds, which counts as
 * a failure. The connectivity step stores its result in a field that the server step reads, so
 * list order matters. The combined result sets the activity result, shows a button that resets or
 * closes the screen, and logs which steps failed.
 */
package com.free.vpn.norderel.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.free.vpn.norderel.R
import com.free.vpn.norderel.VpnApplication
import com.free.vpn.norderel.main.model.ConnectModel
import base.util.ClickListenerFactory
import app.log2.Logger
import app.ads.InterstitialAdManager
import app.analytics.events.PageEventLogger
import app.analytics.events.SpeedTestEventLogger
import app.connect.NoOpErrorHandler
import app.common.base.feature.network.NetworkChecker
import app.log2.VpnManager
import app.config2.ApiUrls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class NetworkTestFragment : Fragment(), Logger {

    /**
     * Supplies the current server and the connection state that serverCheck reads.
     */
    private val connectModel = ConnectModel.getInstance()

    /**
     * Ordered steps: startTest runs them in insertion order and onTestResult reads each passed
     * flag; initData clears the list first, so calling it again does not duplicate rows.
     */
    private val testList = ArrayList<TestItem>()

    /**
     * Written by connectCheck and read by serverCheck, so the server step can only pass after a
     * connectivity check has succeeded.
     */
    private var checkNetworkSuccess = false
    /**
     * Written by serverCheck; checkHost passes it as the third argument when logging its failures.
     */
    private var testServerSuccess = false

    override val TAG: String
        get() = "NetworkTestFragment"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(com.free.fast.swift.vpn.status.R.layout.fragment_network_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initData looks views up through requireView, so it can only run once the view exists, as
        // it does here.
        initData()
        view.findViewById<LinearLayout>(R.id.buttonLayout)
            .setOnClickListener(ClickListenerFactory.createClickListener {
                doStartAnim()
                SpeedTestEventLogger.instance.trackSpeedTest("st_tab_button_click", "network_test")
            })
    }

    override fun onResume() {
        super.onResume()
        SpeedTestEventLogger.instance.trackSpeedTest("st_tab_show", "network_test")
    }

    /**
     * Binds each step's row, spinner, icon and label to a suspend check; a new step needs its own
     * view ids and a tag, which ends up in the failure log.
     */
    fun initData() {
        testList.clear()
        PageEventLogger.instance.trackPageView("connection_check")
        testList.add(TestItem(
            "connect",
            requireView().findViewById(R.id.layoutConnectAssess),
            requireView().findViewById(R.id.progressBar1),
            requireView().findViewById(R.id.imageResult1),
            requireView().findViewById(R.id.textResult1),
            {
                connectCheck()
            })
        )
        testList.add(TestItem(
            "server",
            requireView().findViewById(R.id.layoutConnectServer),
            requireView().findViewById(R.id.progressBar2),
            requireView().findViewById(R.id.imageResult2),
            requireView().findViewById(R.id.textResult2)
        ) {
            serverCheck()
        })
        testList.add(TestItem(
            "google",
            requireView().findViewById(R.id.layoutGoogle),
            requireView().findViewById(R.id.progressBar3),
            requireView().findViewById(R.id.imageResult3),
            requireView().findViewById(R.id.textResult3)
        ) {
            checkHost("www.google.com")
        })
        testList.add(TestItem(
            "facebook",
            requireView().findViewById(R.id.layoutFacebook),
            requireView().findViewById(R.id.progressBar4),
            requireView().findViewById(R.id.imageResult4),
            requireView().findViewById(R.id.textResult4)
        ) {
            checkHost("www.facebook.com")
        })
    }

    /**
     * The last fade started, kept so that a new fade cancels it and onDestroy can detach its
     * listeners.
     */
    private var animator: Animator? = null

    /**
     * Marks the host activity as testing, then fades the start button over 300 ms; for example, an
     * animated value of 0.25 gives the button an alpha of 0.75.
     */
    private fun doStartAnim() {
        if (requireActivity() is NetworkTestActivity) {
            (requireActivity() as NetworkTestActivity).setTestState(true)
        }
        // Stops any fade still running so that only one animator drives the button's alpha.
        animator?.cancel()
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
        }
        animator.addUpdateListener {
            val value = it.animatedValue as Float
            requireView().findViewById<LinearLayout>(R.id.buttonLayout).alpha = 1f - value
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                requireView().findViewById<LinearLayout>(R.id.buttonLayout)?.visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.testLayout)?.visibility = View.VISIBLE
                // Alpha is forced back to 1 because doResetAnim leaves the test layout at 1 - 1.5
                // = -0.5.
                requireView().findViewById<LinearLayout>(R.id.testLayout)?.alpha = 1f
            }

            override fun onAnimationEnd(animation: Animator) {
                requireView().findViewById<LinearLayout>(R.id.buttonLayout)?.visibility = View.GONE
                // The short delay after the button fades out lets the test layout appear before
                // checks start; the activity state is rechecked because the screen may have been
                // closed during the wait, when the fragment may have no activity any more.
                ClickListenerFactory.runDelayed(300) {
                    val host = activity
                    if (host != null && !host.isFinishing && !host.isDestroyed) {
                        startTest()
                    }
                }
            }
        })
        animator.start()
        this.animator = animator
    }

    /**
     * Clears the activity's testing state and fades back to the idle screen over one linear
     * second.
     */
    private fun doResetAnim() {
        if (requireActivity() is NetworkTestActivity) {
            (requireActivity() as NetworkTestActivity).setTestState(false)
        }
        animator?.cancel()
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            interpolator = LinearInterpolator()
        }
        animator.addUpdateListener {
            val value = it.animatedValue as Float
            requireView().findViewById<LinearLayout>(R.id.buttonLayout).alpha = value
            // The test layout fades 1.5 times as fast as the button returns: it reaches 0 at a
            // value of 2/3 (about 667 ms), while the button's alpha is still 0.67.
            requireView().findViewById<LinearLayout>(R.id.testLayout).alpha = 1 - 1.5f * value
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                requireView().findViewById<LinearLayout>(R.id.buttonLayout)?.visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.testLayout)?.visibility = View.VISIBLE
            }

            // Hides the rows and result widgets and shows the check text again, so the next run
            // starts from hidden rows.
            override fun onAnimationEnd(animation: Animator) {
                requireView().findViewById<LinearLayout>(R.id.testLayout)?.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.btnResult)?.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.textCheck)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutSuccess)?.visibility = View.GONE

                // Launched in the lifecycle scope, so the row reset is skipped once that lifecycle
                // is destroyed.
                lifecycleScope.launch() {
                    testList.forEach {
                        it.layout.visibility = View.GONE
                        it.progressBar.visibility = View.GONE
                        it.image.visibility = View.GONE
                    }
                }
            }
        })
        animator.start()
        this.animator = animator
    }

    /**
     * Receives the AND of all steps once per run, swaps the checking text for the result button,
     * ends the testing state and logs the outcome.
     */
    private fun onTestResult(success: Boolean) {
        InterstitialAdManager.showInterstitial("test_finish_interstitial")
        if (ConnectModel.getInstance().state.isConnected) {
            InterstitialAdManager.showInterstitialWithCallback("test_finish_interstitial")
        }
        requireView().findViewById<TextView>(R.id.btnResult).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textCheck).visibility = View.GONE
        if (requireActivity() is NetworkTestActivity) {
            (requireActivity() as NetworkTestActivity).setTestState(false)
        }
        // On success the result button resets the screen for another run; on failure it closes
        // this activity with RESULT_FIX and, unless the caller waits for that result, opens
        // MainActivity with the "connect" action.
        if (success) {
            // The result is set as soon as the run succeeds, so it holds even if the user leaves
            // without pressing OK.
            requireActivity().setResult(Activity.RESULT_OK,
                Intent().putExtra(NetworkTestActivity.EXTRA_RESULT, NetworkTestActivity.RESULT_DONE))
            requireView().findViewById<LinearLayout>(R.id.layoutSuccess).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btnResult).text = "OK"
            requireView().findViewById<TextView>(R.id.btnResult).setOnClickListener {
                doResetAnim()
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.layoutFail).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btnResult).text = "FIX"
            requireView().findViewById<TextView>(R.id.btnResult).setOnClickListener {
                // A caller waiting for the result (startForResult) does the fix itself.
                val waiting = requireActivity().callingActivity != null
                requireActivity().setResult(Activity.RESULT_OK,
                    Intent().putExtra(NetworkTestActivity.EXTRA_RESULT, NetworkTestActivity.RESULT_FIX))
                requireActivity().finish()
                if (!waiting) {
                    val intent = Intent(requireContext(), MainActivity::class.java)
                    intent.action = "connect"
                    startActivity(intent)
                }
            }
        }

        // Collects the tags of failed steps, for example "server;google;" when those two fail, or
        // an empty string when every step passed.
        val builder = StringBuilder()
        for (test in testList) {
            if (!test.passed) {
                builder.append("${test.tag};")
            }
        }
        val errorTag = builder.toString()
        PageEventLogger.instance.trackPageAction("connection_check_result", "connection_check",
            "result" to if (success) "success" else "failed",
            "check_error" to errorTag
        )
    }

    /**
     * The loop runs in lifecycleScope on the main thread, so the view updates here are safe; each
     * check moves its own blocking work off the main thread.
     */
    private fun startTest() {
        lifecycleScope.launch {
            startTestAnim()
            // Starts true and is ANDed with each step, so one failure fails the run, but the later
            // steps still run and get their icons.
            var result = true
            for (item in testList) {
                item.layout.visibility = View.VISIBLE
                item.progressBar.visibility = View.VISIBLE
                item.image.visibility = View.GONE
                item.text.setTextColor(
                    VpnApplication.getInstance().resources.getColor(com.free.fast.swift.vpn.status.R.color.colorTestActive)
                )
                // withTimeoutOrNull gives null after 20000 ms, which the elvis turns into a
                // failure. For example, a host that hangs for 25 s shows the fail icon at 20 s,
                // and the cancellation reaches checkHost's invokeOnCancellation.
                val success = withTimeoutOrNull(20000) {
                    item.testBlock.invoke()
                } ?: false
                item.text.setTextColor(
                    VpnApplication.getInstance().resources.getColor(com.free.fast.swift.vpn.status.R.color.colorTestDone)
                )
                item.progressBar.visibility = View.GONE
                item.image.visibility = View.VISIBLE
                if (success) {
                    item.image.setImageResource(com.free.fast.swift.vpn.status.R.drawable.ic_select)
                } else {
                    item.image.setImageResource(com.free.fast.swift.vpn.status.R.drawable.ic_fail)
                }
                // Stored on the item so that onTestResult can list the failed tags.
                item.passed = success
                result = result && success
            }
            // The result is shown before the spin stops; if the scope is cancelled mid-run,
            // neither runs, and onDestroy clears the spin instead.
            onTestResult(result)
            stopTestAnim()
        }
    }

    /**
     * Turns the image 3600 degrees, which is ten turns, every 6500 ms around its centre,
     * restarting forever until stopTestAnim.
     */
    private fun startTestAnim() {
        val rotation =
            RotateAnimation(
                0f, 3600f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
        rotation.duration = 6500
        rotation.repeatCount = Animation.INFINITE
        rotation.repeatMode = Animation.RESTART
        rotation.interpolator = LinearInterpolator()
        requireView().findViewById<ImageView>(R.id.imageCheckAnim).startAnimation(rotation)
    }

    private fun stopTestAnim() {
        // Safe calls let this run from onDestroy, when the fragment's view is already null.
        view?.findViewById<ImageView>(R.id.imageCheckAnim)?.clearAnimation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is gone by now, so the fade's end listener, which reads it, must not run on cancel.
        animator?.removeAllListeners()
        animator?.cancel()
        stopTestAnim()
    }

    /**
     * Runs the connectivity check on the IO dispatcher; any throwable counts as not connected. The
     * value is stored for serverCheck before it is returned.
     */
    suspend fun connectCheck() = withContext(Dispatchers.IO) {
        val result = try {
            NetworkChecker.isConnected(requireContext())
        } catch (e: Throwable) {
            log("check network error", e)
            false
        }
        info("check network: $result")
        checkNetworkSuccess = result
        result
    }

    /**
     * Passes only when a current server exists, the ping is positive, connectivity passed and the
     * model is not connecting. For example, a ping of 120 with connectivity passed gives true,
     * while a ping of 0 gives false. A throwable is logged and leaves the result false.
     */
    suspend fun serverCheck() = withContext(Dispatchers.IO) {
        log("check server")
        var result = false
        try {
            connectModel.currentServer?.let {
                val ping = VpnManager.checkServerConnection(it)
                info("check server: $ping")
                result = ping > 0 && checkNetworkSuccess && !connectModel.state.isConnecting
            } ?: run {
                // Returning here skips the assignment to testServerSuccess, so with no current
                // server that field keeps its previous value.
                return@withContext false
            }
        } catch (e: Throwable) {
            log("server check error", e, false)
        }
        info("test server result: $result")
        testServerSuccess = result
        result
    }

    // Opens an HTTP connection to the host on a background thread and resumes with
    // whether a response code could be read.
    suspend fun checkHost(host: String): Boolean = suspendCancellableCoroutine { cancellable ->
        info("check host: $host")
        // Stays null if building the URL or opening the connection throws, and the check then
        // resumes with false at once.
        var connection: HttpURLConnection? = null
        try {
            // The setting vpn.localServer stands in for the checked hosts.
            val url = ApiUrls.localServer?.let { "$it/$host" } ?: "http://$host"
            connection = (URL(url).openConnection() as HttpURLConnection)
        } catch (e: Throwable) {
            log("check host openConnection fail: $host", e, testServerSuccess)
        }
        if (connection == null) {
            cancellable.resume(false) {}
            return@suspendCancellableCoroutine
        }
        // Shared by the cancellation handler and the worker's finally block, so the connection is
        // closed on every exit path.
        val disConnect = {
            info("check host($host): disConnect")
            try {
                connection.disconnect()
            } catch (e: Throwable) {
                log("disconnect", e)
            }
        }

        // Fires when startTest's timeout or the lifecycle scope cancels the wait.
        cancellable.invokeOnCancellation {
            info("$host invokeOnCancellation")
            disConnect.invoke()
        }
        // A separate thread does the read because responseCode blocks until the response headers
        // arrive.
        thread {
            var success = false
            try {
                val responseCode = connection.responseCode
                info("connection : $responseCode")
                // Any status code counts as reachable, even an HTTP error; only an exception marks
                // the host as failed.
                success = true
            } catch (e: Throwable) {
                log("check host responseCode fail: $host", e, testServerSuccess)
            } finally {
                disConnect.invoke()
            }
            // Resumes after disconnecting, whatever the outcome.
            cancellable.resume(success, NoOpErrorHandler.instance)
        }
    }

    /**
     * Holds one step's views and check; startTest writes passed after the check runs, and
     * onTestResult reads it.
     */
    class TestItem(val tag: String,
                   val layout: View,
                   val progressBar: ProgressBar,
                   val image: ImageView,
                   val text: TextView,
                   val testBlock: suspend () -> Boolean) {
        var passed = false
    }

}
