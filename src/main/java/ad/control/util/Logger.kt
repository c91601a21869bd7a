package ad.control.util

import com.miderex.core.util.NoLog

/** The ad controls' log. */
class Logger private constructor() {

    /**
     * The text goes in as a lambda, so it is built only when NoLog evaluates it.
     */
    fun log(text: String) = NoLog.d("ad-control") { text }

    companion object {
        val instance = Logger()
    }
}
