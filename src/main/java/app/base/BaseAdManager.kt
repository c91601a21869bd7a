package app.base

import ads.remoteconfig.AdConfigRegistry
import ads.remoteconfig.RemoteConfigSection
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A remote-config section (callers also name it app.config.BaseRemoteConfig): the values of section [spName] in
 * namespace [ns], read from the remote-config registry on each access, each falling back to the default written
 * in the code when the served config lacks it.
 */
open class BaseAdManager(val spName: String = "ad", val ns: String = "buss") {

    /**
     * The form Java subclasses call (their compiled default-argument call): bit 2 of [mask] leaves [ns] to its
     * default.
     */
    constructor(spName: String, ns: String?, mask: Int, marker: Any?) :
        this(spName, if (mask and 2 != 0 || ns == null) "buss" else ns)

    /**
     * Looked up on every access, so each read sees the registry's current section.
     */
    val configReader: RemoteConfigSection
        get() = AdConfigRegistry.getPreferences(ns, spName)

    /**
     * The delegate reads on every get and caches nothing, so a config change shows on the next
     * read.
     */
    fun <T> configItem(key: String, default: T): ReadOnlyProperty<Any?, T> = ReadOnlyProperty { _, _ -> read(key, default) }

    fun <T> configValue(key: String, default: T): ReadOnlyProperty<Any?, T> = configItem(key, default)

    fun booleanPreference(key: String, default: Boolean): ReadOnlyProperty<Any?, Boolean> = configItem(key, default)

    @Suppress("UNCHECKED_CAST")
    private fun <T> read(key: String, default: T): T {
        val section = configReader
        // Only Boolean, Int, Long, Double and String are read from the section. Any other type,
        // and a null default, always gives the default. Example: configItem("x", 5) reads getInt,
        // while configItem("x", 5L) reads getLong.
        return when (default) {
            is Boolean -> section.getBoolean(key, default)
            is Int -> section.getInt(key, default)
            is Long -> section.getLong(key, default)
            is Double -> section.getDouble(key, default)
            is String -> section.getString(key, default)
            else -> default
        } as T
    }
}
