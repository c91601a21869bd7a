package app.connection.fetch.messages

// Log texts of the server-list fetches, built only when the logger reads them.
object DirectFetchLog : () -> String {
    /**
     * Each message is an object, so it is a single shared instance rather than a new lambda on
     * every call.
     */
    override fun invoke() = "net/dist/v3/getAllservers success get allAservers"
}

object DirectFetchErrorLog : () -> String {
    override fun invoke() = "net/dist/v3/getAllservers error"
}

object InterfaceFetchWaitLog : () -> String {
    override fun invoke() = "net/dist线程 超过10秒"
}
