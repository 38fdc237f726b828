/*
 * Holds one home option (name, id and image) and lets it travel through a Parcel. The CREATOR
 * field exposes the nested creator class, which rebuilds instances from that Parcel.
 */
package com.melnodex.tuanzhang.app_home.entity

import android.os.Parcel
import android.os.Parcelable

data class HomeOpt(
        val optName: String?,
        val optId: Long,
        val optImg: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(optName)
        writeLong(optId)
        writeString(optImg)
    }

    class HomeOptCreator : Parcelable.Creator<HomeOpt> {

        /**
         * Reads the fields in the same order that writeToParcel writes them: string, long, string.
         * Changing one side without the other garbles the rebuilt object.
         */
        override fun createFromParcel(source: Parcel): HomeOpt = source.run {
            HomeOpt(
                    readString(),
                    readLong(),
                    readString()
            )
        }

        override fun newArray(size: Int): Array<HomeOpt?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HomeOpt> = HomeOptCreator()
    }
}
