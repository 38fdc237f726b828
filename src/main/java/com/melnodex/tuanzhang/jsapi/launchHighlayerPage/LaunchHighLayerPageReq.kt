/*
 * Carries the options for opening a high-layer page and makes them Parcelable, so they can be
 * passed inside an Intent or Bundle. The secondary constructor reads the fields in exactly the
 * order writeToParcel writes them, and CREATOR hands that constructor to Android when unparceling.
 */
package com.melnodex.tuanzhang.jsapi.launchHighlayerPage

import android.os.Parcel
import android.os.Parcelable

data class LaunchHighLayerPageReq(
    /**
     * 高层页面url
     */
    val pageUrl: String?,
    /**
     * 高层页面是否显示loading图层
     */
    val showLoading: Boolean,
    /**
     * 显示loading图层前需要等待的时间(ms)
     */
    val showLoadingLatency: Int = 0,
    /**
     * 高层页面自动关闭所需等待的时间(ms)
     */
    val autoDismissLatency: Int = 5 * 1000,
    val bindCurrentPage: Boolean = false
) : Parcelable {
    /**
     * Reads pageUrl, showLoading, both latencies, then bindCurrentPage; any change to this order
     * must match writeToParcel, or values land in the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pageUrl)
        // A Boolean is written as a single byte, 1 or 0, and is read back as true for any nonzero
        // byte.
        parcel.writeByte(if (showLoading) 1 else 0)
        parcel.writeInt(showLoadingLatency)
        parcel.writeInt(autoDismissLatency)
        parcel.writeByte(if (bindCurrentPage) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LaunchHighLayerPageReq> {
        override fun createFromParcel(parcel: Parcel): LaunchHighLayerPageReq {
            return LaunchHighLayerPageReq(parcel)
        }

        override fun newArray(size: Int): Array<LaunchHighLayerPageReq?> {
            return arrayOfNulls(size)
        }
    }
}
