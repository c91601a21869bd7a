/*
 * Carries one proxy endpoint's connection settings together with its measured quality figures, and
 * can be passed between Android components through a Parcel. The Parcel constructor and
 * writeToParcel handle the twelve properties in one fixed order, so the two must change together.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Rates default to 1.0 and dnsPing to 2000, so an instance built without measurements holds those
 * values rather than zeros.
 */
data class ProxyQos(
        var host: String? = null,
        var pass: String? = null,
        var port: Int = 0,
        var method: String? = null,
        var cityId: Int = -1,
        var vpsId: Int = -1,
        var abbreviation: String? = null,
        var errorRate: Float = 1.0f,
        var dropRate: Float = 1.0f,
        var tcpFailRate: Float = 1.0f,
        var dnsPing: Float = 2000.0f,
        var status: Int = 0
):Parcelable{
    /**
     * Reads fields in exactly the order writeToParcel writes them; a reordered or added field on
     * one side shifts every later read.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readInt()
    ) {
    }

    override fun toString(): String {
        // Leaves out pass, method, cityId, vpsId, abbreviation and tcpFailRate.
        return "$host:$port error_rate: $errorRate, drop_rate: $dropRate, ping: ${dnsPing}ms, status: $status"
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(host)
        parcel.writeString(pass)
        parcel.writeInt(port)
        parcel.writeString(method)
        parcel.writeInt(cityId)
        parcel.writeInt(vpsId)
        parcel.writeString(abbreviation)
        parcel.writeFloat(errorRate)
        parcel.writeFloat(dropRate)
        parcel.writeFloat(tcpFailRate)
        parcel.writeFloat(dnsPing)
        parcel.writeInt(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProxyQos> {
        override fun createFromParcel(parcel: Parcel): ProxyQos {
            return ProxyQos(parcel)
        }

        override fun newArray(size: Int): Array<ProxyQos?> {
            return arrayOfNulls(size)
        }
    }

}
