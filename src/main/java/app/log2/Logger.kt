package app.log2

import com.miderex.core.util.NoLog

/**
 * The logging mixin the app's classes implement (callers also name it under other packages): every message goes to
 * NoLog under the implementor's TAG.
 */
interface Logger {
    val TAG: String

    /**
     * log and the exception forms log at error level, logInfo at info and logDebug at debug. The
     * other methods are aliases of these.
     */
    fun log(text: String) = NoLog.e(TAG) { text }

    fun log(text: String, exception: Throwable, report: Boolean = false) = NoLog.e(TAG, { text }, exception)

    fun logException(exception: Throwable) = NoLog.e(TAG, exception)

    fun logThrowable(text: String, exception: Throwable) = log(text, exception)

    fun logError(exception: Throwable) = logException(exception)

    fun logInfo(text: String) = NoLog.i(TAG) { text }

    fun info(text: String) = logInfo(text)

    fun logDebug(text: String) = NoLog.d(TAG) { text }

    fun logMessage(text: String) = logDebug(text)

    fun logRateEvent(text: String) = logInfo(text)
}
