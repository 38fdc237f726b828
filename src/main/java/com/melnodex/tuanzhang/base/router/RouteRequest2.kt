/*
 * Carries a route type, an optional extra Bundle and an optional URL between screens as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order, and CREATOR
 * lets Android rebuild the object.
 */
package com.melnodex.tuanzhang.base.router

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * Router Params
 */
class RouteRequest2 @JvmOverloads constructor(val type: String,
                                              val params: Bundle? = null,
                                              var url: String? = null) : Parcelable {
    /**
     * Reads type, then the bundle, then url, matching writeToParcel; the !! throws if the parcel
     * holds a null type.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readBundle(RouteRequest2::class.java.classLoader),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeBundle(params)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is RouteRequest2) return false

        if (type != other.type) return false
        if (params != other.params) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        // Mixes the fields with the usual 31 multiplier and counts a null params or url as 0;
        // because url is a var, changing it after the object is used as a hash key changes its
        // hash.
        result = 31 * result + (params?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "RouterParams(type=$type, params=$params, url=$url)"
    }

    companion object CREATOR : Parcelable.Creator<RouteRequest2> {
        override fun createFromParcel(parcel: Parcel): RouteRequest2 {
            return RouteRequest2(parcel)
        }

        override fun newArray(size: Int): Array<RouteRequest2?> {
            return arrayOfNulls(size)
        }
    }
}
