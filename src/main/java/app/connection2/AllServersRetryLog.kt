/*
 * Lazily formats a repeated-failure message with the exception message and milliseconds elapsed
 * since startTime, measured when invoked.
 */
package app.connection2

internal class AllServersRetryLog(
    private val exception: Exception,
    private val startTime: Long
) : () -> String {
    override fun invoke(): String {
        return "AllServers get error again e=${exception.message} duration=${
            System.currentTimeMillis() - startTime
        }"
    }
}
