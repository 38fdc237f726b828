/*
 * Describes one protocol entry filled from JSON by Gson; equality, hashing and the text form all
 * cover the four fields, including the private code and version.
 */
package com.melnodex.tuanzhang.base.entity

import com.google.gson.annotations.SerializedName

class ProtocolDetail {
    /**
     * Code and version are private, so outside code sees them only through toString.
     */
    @SerializedName("protocolCode")
    private val protocolCode: Int = 0
    @SerializedName("protocolName")
    val protocolName: String? = null
    @SerializedName("version")
    private val version: Int = 0
    @SerializedName("url")
    val url: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProtocolDetail) return false

        return protocolCode == other.protocolCode
                && protocolName == other.protocolName
                && version == other.version
                && url == other.url
    }

    override fun hashCode(): Int {
        // Folds the fields with multiplier 31 and counts null as 0; for example, code 1 with every
        // other field null or 0 gives 29791.
        var result = protocolCode
        result = 31 * result + (protocolName?.hashCode() ?: 0)
        result = 31 * result + version
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ProtocolDetail(protocolCode=$protocolCode, protocolName=$protocolName, version=$version, url=$url)"
    }
}
