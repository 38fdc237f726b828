/*
 * Holds the app's version name and code, both set by setVersion; reading versionName before that
 * call throws.
 */
package com.melnodex.tuanzhang.network

object AppVersion{
    @JvmStatic
    lateinit var versionName: String
        private set

    private var versionCode: Int = 0

    @JvmStatic
    fun setVersion(versionName: String, versionCode: Int) {
        this.versionName = versionName
        this.versionCode = versionCode
    }
}
