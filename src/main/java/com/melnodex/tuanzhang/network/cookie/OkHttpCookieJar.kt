package com.melnodex.tuanzhang.network.cookie

import android.text.TextUtils
import com.tencent.mmkv.MMKV
import com.valdanor.logger.Logger2
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * 基于 MMKV 持久化 Cookie 的 CookieJar 实现
 */
class OkHttpCookieJar private constructor() : CookieJar {

    /**
     * Synchronized so threads don't interleave the read-merge-write of the stored set.
     */
    @Synchronized
    override fun saveFromResponse(url: HttpUrl?, cookies: List<Cookie>?) {
        if (url == null || cookies == null) {
            return
        }
        val cookieSet = cookieStore.getStringSet(COOKIE_SET_KEY, null)
        val cookieStrSet: MutableSet<String?> = LinkedHashSet<String?>()
        for (cookie in cookies) {
            Logger2.info("OkHttpCookieJar", "saveCookies")
            cookieStrSet.add(cookie.toString())
        }
        // On the first save, or when the store is empty, the incoming cookies replace the set
        // outright.
        if (cookieSet == null || cookieSet.isEmpty()) {
            cookieStore.putStringSet(COOKIE_SET_KEY, cookieStrSet)
            return
        }
        // An old entry is dropped only if it parses for this url and an incoming cookie has an
        // equal name(). Incoming cookies come first in insertion order.
        for (oldCookie in cookieSet) {
            var replaceCookie = false
            val cookie: Cookie? = Cookie.parse(url, oldCookie)
            if (cookie != null) {
                for (newCookie in cookies) {
                    if (TextUtils.equals(cookie.name(), newCookie.name())) {
                        Logger2.info(
                            "OkHttpCookieJar",
                            "saveFromResponse replaceCookie"
                        )
                        replaceCookie = true
                    }
                }
            }
            // Entries that fail to parse for this url are kept as they are.
            if (oldCookie != null && !replaceCookie) {
                cookieStrSet.add(oldCookie)
            }
        }
        cookieStore.putStringSet(COOKIE_SET_KEY, cookieStrSet)
    }

    /**
     * Returns null for a null url and an empty list for an empty store (OkHttp reads the list
     * without a null check). Entries that Cookie.parse rejects for this url are skipped.
     */
    override fun loadForRequest(url: HttpUrl?): MutableList<Cookie?>? {
        if (url == null) {
            return null
        }
        var cookies: MutableList<Cookie?>? = null
        val cookieSet = cookieStore.getStringSet(COOKIE_SET_KEY, null)
        if (cookieSet != null && !cookieSet.isEmpty()) {
            cookies = ArrayList<Cookie?>()
            for (oldCookie in cookieSet) {
                val cookie: Cookie? = Cookie.parse(url, oldCookie)
                if (cookie != null) {
                    Logger2.info("OkHttpCookieJar", "readCookies")
                    cookies.add(cookie)
                }
            }
        }
        return cookies ?: ArrayList()
    }

    companion object {
        /**
         * Multi-process mode lets every app process read and write the same cookie store.
         */
        private val cookieStore: MMKV = MMKV.mmkvWithID("okhttp_cookie", MMKV.MULTI_PROCESS_MODE)

        private const val COOKIE_SET_KEY: String = "okhttp_cookie_set"

        private val instance: OkHttpCookieJar = OkHttpCookieJar()

        @JvmStatic
        fun getInstance(): OkHttpCookieJar {
            return instance
        }
    }
}
