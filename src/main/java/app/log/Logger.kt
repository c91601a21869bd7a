package app.log

import android.util.Log
import com.tencent.bugly.crashreport.CrashReport
import common.env.CommonEnv

/** The app's log and crash reporting (Bugly; its app id comes from the manifest's BUGLY_APPID). */
object Logger {
    private const val TAG = "app-log"

    @JvmStatic
    fun log(text: String) {
        Log.i(TAG, text)
    }

    @JvmStatic
    fun initBugly() {
        // The context from CommonEnv must already be set when this is called.
        CrashReport.initCrashReport(CommonEnv.getContext())
    }

    @JvmStatic
    fun recordException(exception: Throwable) {
        // A null message is logged as an empty string. The exception also goes to Bugly as a
        // caught exception.
        Log.e(TAG, exception.message ?: "", exception)
        CrashReport.postCatchedException(exception)
    }
}
