package app.analytics.events

/** Events of the Connect flow, each under its own name. */
object ConnectEventLogger {
    /**
     * Forwards to GenericEventLogger.track unchanged, so the given name is the event name.
     */
    @JvmStatic
    fun track(name: String, vararg attributions: Pair<String, String>) = GenericEventLogger.track(name, *attributions)
}
