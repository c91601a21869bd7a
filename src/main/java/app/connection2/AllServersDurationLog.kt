/*
 * Lazily formats milliseconds elapsed since startTime, measured when invoked, plus any exception
 * message.
 */
package app.connection2

internal class AllServersDurationLog(
    private val startTime: Long,
    private val exception: Exception?
) : () -> String {
    override fun invoke(): String {
        return "duration=${System.currentTimeMillis() - startTime} error=${exception?.message}"
    }
}
