/*
 * Carries one snapshot of connection and session identifiers for traffic logging, marshalled
 * through a Parcel so it can cross Android component boundaries. Every field is nullable, and the
 * Parcel constructor must read in the same order writeToParcel writes.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

data class RealTimeTrafficLog(
        var cityId:	Int?,
        var vpsId:	Int?,
        var auto:	Int?,
        var proxyAll:	Int?,
        var sessionId: String?,
        var connectCount:	Int?
):Parcelable{
    /**
     * readValue keeps the type tag written by writeValue, so a null field comes back as null; the
     * safe cast also turns a non-Int value into null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(cityId)
        parcel.writeValue(vpsId)
        parcel.writeValue(auto)
        parcel.writeValue(proxyAll)
        parcel.writeString(sessionId)
        parcel.writeValue(connectCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RealTimeTrafficLog> {
        override fun createFromParcel(parcel: Parcel): RealTimeTrafficLog {
            return RealTimeTrafficLog(parcel)
        }

        override fun newArray(size: Int): Array<RealTimeTrafficLog?> {
            return arrayOfNulls(size)
        }
    }
}
