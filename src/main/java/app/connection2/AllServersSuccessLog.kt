/*
 * Lazily formats the all-servers response, through its toString, as a success line.
 */
package app.connection2

internal class AllServersSuccessLog(private val response: Any?) : () -> String {
    override fun invoke(): String {
        return "AllServers get success=$response"
    }
}
