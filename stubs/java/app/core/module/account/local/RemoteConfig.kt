// Stand-in for the maker's account module (app.core.module.account): its view of one remote
// config section. No remote config reaches the module in this app, so each lookup gives the
// caller's default.
package app.core.module.account.local

class RemoteConfig(val section: String) {
    fun getLong(key: String, default: Long): Long = default

    fun getInt(key: String, default: Int): Int = default

    fun getString(key: String, default: String = ""): String = default
}
