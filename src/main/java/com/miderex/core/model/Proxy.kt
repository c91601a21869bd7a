/*
 * Holds one proxy server's connection settings and flags. Gson maps host, pass, port, method, idle
 * and limited from their JSON keys, and the other fields by their own names. It passes between
 * Android components as a Parcelable: writeToParcel writes every constructor property in a fixed
 * order, and the Parcel constructor reads them back in that same order, so the two lists must
 * change together.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Proxy(@SerializedName("server")
                 var host: String? = null,
                 @SerializedName("password")
                 var pass: String? = null,
                 @SerializedName("server_port")
                 var port: Int = 0,
                 @SerializedName("method")
                 var method: String? = null,
                 @SerializedName("idle")
                 var idle: Boolean = false,
                 var cityId: Int = -1,
                 var vpsId: Int = -1,
                 @SerializedName("limited")
                 var limited: Boolean = false,
                 var abbreviation: String? = null,
                 var cityFlag: Pair<String, Int>? = null,
                 var old: Boolean = false,
                 var obfs: Boolean = false,
                 var isPremium: Boolean = false,
                 var ipv6: Boolean = false,
                 var obfsParam: String? = "",
                 var testOnly: Boolean = false,
                 var adsOnly: Boolean = false,
                 var v2ray: Boolean = false,
                 var v2rayParam: String? = "",
                 var mtu: Int = 1500) : Parcelable {

    /**
     * Declared outside the primary constructor, so it is left out of the parcel and of copy,
     * equals, hashCode and toString; a proxy rebuilt from a parcel starts unselected.
     */
    var isSelected = false

    /**
     * Each boolean comes back true only when its int equals 1, matching the 1 or 0 that
     * writeToParcel writes for it.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readString(),
        1 == source.readInt(),
        source.readInt(),
        source.readInt(),
        1 == source.readInt(),
        source.readString(),
        source.readSerializable() as Pair<String, Int>?,
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readString(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readString(),
        source.readInt()
    )

    // MTU values of 1300 or below fall back to 1500
    val configMtu: Int
        get() {
            // For example, an mtu of 1280 or 1300 yields 1500, while 1400 is returned unchanged.
            if (mtu <= 1300) {
                return 1500
            }
            return mtu
        }

    /**
     * The order here must mirror the constructor's reads, because a missing or swapped write
     * shifts every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(host)
        writeString(pass)
        writeInt(port)
        writeString(method)
        writeInt((if (idle) 1 else 0))
        writeInt(cityId)
        writeInt(vpsId)
        writeInt((if (limited) 1 else 0))
        writeString(abbreviation)
        writeSerializable(cityFlag)
        writeInt((if (old) 1 else 0))
        writeInt((if (obfs) 1 else 0))
        writeInt((if (isPremium) 1 else 0))
        writeInt((if (ipv6) 1 else 0))
        writeString(obfsParam)
        writeInt((if (testOnly) 1 else 0))
        writeInt((if (adsOnly) 1 else 0))
        writeInt((if (v2ray) 1 else 0))
        writeString(v2rayParam)
        writeInt(mtu)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's parcel unmarshalling looks
         * up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Proxy> = object : Parcelable.Creator<Proxy> {
            override fun createFromParcel(source: Parcel): Proxy = Proxy(source)
            override fun newArray(size: Int): Array<Proxy?> = arrayOfNulls(size)
        }
    }

    /**
     * Zero means the contents hold no file descriptors.
     */
    override fun describeContents() = 0
}
