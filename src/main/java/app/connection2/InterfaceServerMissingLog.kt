/*
 * Builds, only when invoked, a log message that no interface server was found for the given
 * string.
 */
package app.connection2

internal class InterfaceServerMissingLog(private val server: String) : () -> Any {
    override fun invoke(): Any =
        "can not get the interface server $server"
}
