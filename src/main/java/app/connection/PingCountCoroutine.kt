/*
 * Returns the given ping count unchanged.
 */
package app.connection

private suspend fun PingCountCoroutine(
    pings: Int
) = pings
