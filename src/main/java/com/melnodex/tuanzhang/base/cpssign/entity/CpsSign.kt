/*
 * Parcelable holder of sign parameters. writeToParcel and the Creator must use the same field
 * order (string, string, long, string, string, string) because a Parcel is read back sequentially,
 * and the public CREATOR field is what Android looks up to rebuild the object.
 */
package com.melnodex.tuanzhang.base.cpssign.entity

import android.os.Parcel
import android.os.Parcelable

data class CpsSign(
        val cpsSign: String = "",
        val pid: String = "",
        val duoId: Long,
        val authDuoId: String,
        val zsDuoId: String?,
        val customParameters: String?
) : Parcelable {
    class Creator : Parcelable.Creator<CpsSign> {
        override fun createFromParcel(parcel: Parcel): CpsSign {
            val cpsSign = parcel.readString()
            val pid = parcel.readString()
            val duoId = parcel.readLong()
            val authDuoId = parcel.readString()
            val zsDuoId = parcel.readString()
            val customParameters = parcel.readString()

            // The !! assertions make a parcel holding null for cpsSign, pid or authDuoId throw
            // NullPointerException, while zsDuoId and customParameters may come back null.
            return CpsSign(cpsSign!!, pid!!, duoId, authDuoId!!, zsDuoId, customParameters)
        }

        override fun newArray(size: Int): Array<CpsSign?> {
            return arrayOfNulls(size);
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CpsSign> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(cpsSign)
            writeString(pid)
            writeLong(duoId)
            writeString(authDuoId)
            writeString(zsDuoId)
            writeString(customParameters)
        }
    }
}
