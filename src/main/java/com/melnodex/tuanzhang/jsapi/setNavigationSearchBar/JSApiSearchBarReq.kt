/*
 * Carries the search bar settings (hint, history group, empty-query and trim flags) through a
 * Parcel so they can travel inside a Bundle. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.melnodex.tuanzhang.jsapi.setNavigationSearchBar

import android.os.Parcel
import android.os.Parcelable

class JSApiSearchBarReq(
    val placeholder: String?,
    val group: String?,
    val allowEmpty: Boolean = true,
    val trim: Boolean = true
) : Parcelable {

    /**
     * Each Boolean is stored as one byte, 1 or 0, so any nonzero byte reads back as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(placeholder)
        parcel.writeString(group)
        parcel.writeByte(if (allowEmpty) 1 else 0)
        parcel.writeByte(if (trim) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JSApiSearchBarReq> {
        override fun createFromParcel(parcel: Parcel): JSApiSearchBarReq {
            return JSApiSearchBarReq(parcel)
        }

        override fun newArray(size: Int): Array<JSApiSearchBarReq?> {
            return arrayOfNulls(size)
        }
    }
}
