// Stand-in for the maker's shared UI library (not in the tree): read-only delegates over a
// screen's extras (an activity's intent extras, a fragment's arguments), read when first used.
package shared.common.vpn.library.ext

import android.os.Bundle
import android.os.Parcelable
import kotlin.properties.ReadOnlyProperty

interface ExtrasProvider {
    fun extraBundle(): Bundle?

    fun extraBoolean(key: String, defValue: Boolean): ReadOnlyProperty<ExtrasProvider, Boolean> =
        ReadOnlyProperty { ref, _ -> ref.extraBundle()?.getBoolean(key, defValue) ?: defValue }

    fun extraInt(key: String, defValue: Int): ReadOnlyProperty<ExtrasProvider, Int> =
        ReadOnlyProperty { ref, _ -> ref.extraBundle()?.getInt(key, defValue) ?: defValue }

    fun extraString(key: String, defValue: String): ReadOnlyProperty<ExtrasProvider, String> =
        ReadOnlyProperty { ref, _ -> ref.extraBundle()?.getString(key) ?: defValue }

    @Suppress("DEPRECATION")
    fun <T : Parcelable> extraObject(key: String): ReadOnlyProperty<ExtrasProvider, T?> =
        ReadOnlyProperty { ref, _ -> ref.extraBundle()?.getParcelable<T>(key) }

    @Suppress("DEPRECATION")
    fun <T : Parcelable> extraObject(key: String, defValue: T): ReadOnlyProperty<ExtrasProvider, T> =
        ReadOnlyProperty { ref, _ -> ref.extraBundle()?.getParcelable<T>(key) ?: defValue }

    @Suppress("DEPRECATION")
    fun <T : Parcelable> extraObjectList(key: String): ReadOnlyProperty<ExtrasProvider, List<T>> =
        ReadOnlyProperty { ref, _ -> ref.extraBundle()?.getParcelableArrayList<T>(key) ?: emptyList() }

    fun extraStringList(key: String): ReadOnlyProperty<ExtrasProvider, List<String>> =
        ReadOnlyProperty { ref, _ -> ref.extraBundle()?.getStringArrayList(key) ?: emptyList() }
}
