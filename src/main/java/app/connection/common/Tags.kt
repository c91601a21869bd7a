package app.connection.common

// The server-list fetch logs under the tag LocationRepository uses.
const val TAG: String = "LocationRepository"
