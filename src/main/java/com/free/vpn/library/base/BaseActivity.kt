package com.free.vpn.library.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.miderex.sdk.VpnRepository
import shared.common.vpn.library.ext.ContextHelper
import shared.common.vpn.library.ext.ExtrasProvider
import shared.common.vpn.library.util.BlockRunnable

/**
 * Base activity: sets the layout, then calls initViews, initModels and initData; supplies the
 * context, resource and extra helpers of BaseFragment over this activity and its intent.
 */
abstract class BaseActivity(@LayoutRes private val layoutResID: Int = 0) : AppCompatActivity(), ExtrasProvider,
    ContextHelper {

    /** Bound to the main looper, so blocks given to post and postDelayed run on the UI thread. */
    val handler = Handler(Looper.getMainLooper())

    open val TAG: String
        get() = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 0 means no layout here, so a subclass passing 0 must set its own content before
        // initViews uses any view.
        if (layoutResID != 0) {
            setContentView(layoutResID)
        }
        // The order is fixed: views exist before models observe them, and observers are in place
        // before data is loaded.
        initViews()
        initModels()
        initData()
    }

    open fun initViews() {
    }

    open fun initModels() {
    }

    open fun initData() {
    }

    override fun basicContext(): Context = this

    override fun extraBundle(): Bundle? = intent?.extras

    /**
     * No locking, so it fits only values created and read on the main thread.
     */
    fun <T> simpleLazy(block: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, block)

    fun post(block: () -> Unit) {
        handler.post(BlockRunnable(block))
    }

    fun postDelayed(delay: Long, block: () -> Unit) {
        handler.postDelayed(BlockRunnable(block), delay)
    }

    override fun onDestroy() {
        // Drops every block still queued through post and postDelayed, so none runs on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun log(text: String) {
        Log.d(TAG, text)
    }

    fun log(e: Throwable) {
        Log.e(TAG, e.message, e)
    }

    fun log(text: String, e: Throwable, report: Boolean = true) {
        Log.e(TAG, text, e)
    }

    fun info(text: String) {
        Log.i(TAG, text)
    }

    fun warn(text: String) {
        Log.w(TAG, text)
    }

    fun logException(text: String, e: Throwable) {
        Log.e(TAG, text, e)
    }

    /** Shows the action bar with [title] and a back arrow that closes the screen. */
    fun setActionBar(title: String) {
        supportActionBar?.apply {
            this.title = title
            setDisplayHomeAsUpEnabled(true)
        }
    }

    fun setActionBar(@StringRes title: Int) {
        setActionBar(getString(title))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow that setActionBar turns on.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Tells the user there is no network; [onDismiss] runs when the dialog closes. */
    fun showNetworkErrorDialog(onDismiss: (() -> Unit)? = null) {
        // Nothing is shown on a finishing or destroyed activity, and then onDismiss never runs.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("No network")
            .setMessage("Please check your network connection and try again.")
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onDismiss?.invoke() }
            .show()
    }

    /**
     * Shows why the VPN cannot run here when the SDK's region check refuses it; true when the
     * dialog was shown.
     */
    fun showBlockDialogIfNeed(): Boolean {
        if (VpnRepository.getInstance().canStartVpn(this)) return false
        AlertDialog.Builder(this)
            .setMessage("The VPN service is not available in your region.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
        return true
    }

    /** Sends the app to the background as the home key does, leaving this screen as it is. */
    fun backToHome() {
        // NEW_TASK is needed because the home screen belongs to a different task.
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view takes no layout space.
     */
    fun visibility(show: Boolean): Int = if (show) View.VISIBLE else View.GONE

    /** Lays the window out under the status bar; called before super.onCreate. */
    fun hideSystemUiForFullscreen() {
        // These flags only let content extend under the bars; the bars themselves stay visible.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }
}
