/*
 * Holds transmit (tx) and receive (rx) rates, totals and peak rates as six longs, and implements
 * Parcelable so a Traffic can be written to and rebuilt from an Android Parcel.
 */
package com.miderex.core.analyse

import android.os.Parcel
import android.os.Parcelable

data class Traffic(
        var txRate: Long = 0L,
        var rxRate: Long = 0L,
        var txTotal: Long = 0L,
        var rxTotal: Long = 0L,
        var txRateMax: Long = 0,
        var rxRateMax: Long = 0
): Parcelable {
    override fun describeContents(): Int  = 0

    /**
     * Reordering these writes without changing the constructor's reads the same way swaps field
     * values after unparcelling.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest)
    {
        writeLong(txRate)
        writeLong(rxRate)
        writeLong(txTotal)
        writeLong(rxTotal)
        writeLong(txRateMax)
        writeLong(rxRateMax)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Traffic> = object: Parcelable.Creator<Traffic> {
            override fun createFromParcel(source: Parcel): Traffic = Traffic(source)

            override fun newArray(size: Int): Array<Traffic?> = arrayOfNulls(size)
        }

    }


    /**
     * Arguments are evaluated top to bottom, so each readLong consumes the value written in the
     * same position.
     */
    constructor(source: Parcel): this(
            txRate =  source.readLong(),
            rxRate = source.readLong(),
            txTotal = source.readLong(),
            rxTotal = source.readLong(),
            txRateMax = source.readLong(),
            rxRateMax = source.readLong())

}
