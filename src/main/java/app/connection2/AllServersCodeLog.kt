/*
 * Builds a lazy log message reporting the all-servers response code.
 */
package app.connection2

internal class AllServersCodeLog(private val code: Int) : () -> String {
    override fun invoke(): String = "get allAservers code=$code"
}
