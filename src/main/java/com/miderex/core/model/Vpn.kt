/*
 * Groups a list of Proxy entries with three status flags and marshals them through a Parcel,
 * writing the list first and then each flag as an int.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

data class Vpn(
        var proxies: ArrayList<Proxy>? = ArrayList(),
        var isAd: Boolean = false,
        var isSuccess: Boolean = false,
        var isFromCache: Boolean = false
):Parcelable {
    /**
     * Flags are stored as 1 or 0, so any other stored int reads back as false.
     */
    constructor(source: Parcel) : this(
            source.createTypedArrayList(Proxy.CREATOR),
            1 == source.readInt(),
            1 == source.readInt(),
            1 == source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeTypedList(proxies)
        writeInt((if (isAd) 1 else 0))
        writeInt((if (isSuccess) 1 else 0))
        writeInt((if (isFromCache) 1 else 0))
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Vpn> = object : Parcelable.Creator<Vpn> {
            override fun createFromParcel(source: Parcel): Vpn = Vpn(source)
            override fun newArray(size: Int): Array<Vpn?> = arrayOfNulls(size)
        }
    }
}
