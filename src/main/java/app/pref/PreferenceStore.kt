package app.pref

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A preference file whose entries are properties: each delegate reads and writes one key of [sharedPreferences].
 */
interface PreferenceStore {
    val sharedPreferences: SharedPreferences

    fun booleanPreference(key: String, default: Boolean = false) =
        preference(key, { getBoolean(key, default) }, { putBoolean(key, it) })

    fun intPreference(key: String, default: Int = 0) = preference(key, { getInt(key, default) }, { putInt(key, it) })

    fun longPreference(key: String, default: Long = 0L) = preference(key, { getLong(key, default) }, { putLong(key, it) })

    /**
     * A stored null falls back to [default], so the property stays non-null.
     */
    fun stringPreference(key: String, default: String = "") =
        preference(key, { getString(key, default) ?: default }, { putString(key, it) })

    fun stringSetPreference(key: String, default: Set<String> = emptySet()) =
        preference(key, { getStringSet(key, default)?.toSet() ?: default }, { putStringSet(key, it) })

    /**
     * The delegate ignores thisRef and the property name; only [key] picks the entry, so two
     * properties given one key share a value.
     */
    private fun <T> preference(key: String, read: SharedPreferences.() -> T, write: SharedPreferences.Editor.(T) -> Unit) =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T = sharedPreferences.read()

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                // apply commits in memory at once and writes to disk in the background, so the
                // next read already sees the value.
                sharedPreferences.edit().apply { write(value) }.apply()
            }
        }
}
