package app.analytics.events

/** Events of the State flow, each under its own name. */
object StateEventLogger {
    /**
     * Forwards to GenericEventLogger.track unchanged, the same as ConnectEventLogger does.
     */
    @JvmStatic
    fun track(name: String, vararg attributions: Pair<String, String>) = GenericEventLogger.track(name, *attributions)
}
