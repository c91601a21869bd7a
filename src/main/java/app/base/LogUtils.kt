package app.base

import com.miderex.core.util.NoLog

/** Tagged error log of the app's config readers. */
object LogUtils {
    /**
     * Logs at error level together with the throwable. The text is built only when NoLog evaluates
     * the lambda.
     */
    @JvmStatic
    fun log(tag: String, text: String, exception: Throwable) = NoLog.e(tag, { text }, exception)
}
