/*
 * Keeps string key-value pairs in a multi-process, encrypted MMKV instance used by
 * SecureInitializer's callbacks; open must run before any other call, since store is lateinit.
 */
package com.valdanor.secure.init

import com.tencent.mmkv.MMKV

object SecureStore {

    private lateinit var store: MMKV


    fun open() {
        store = MMKV.mmkvWithID("secure-config", MMKV.MULTI_PROCESS_MODE, "YOUR_CRYPT_KEY")
    }

    fun saveOaid(key:String?) {
        putValue("oaid", key)
    }

    fun putValue(key: String?, value: String?) {
        store.putString(key, value)
    }

    fun getValue(key: String?, def: String?) = store.getString(key, def)

    fun removeValue(key: String?) {
        key?.let {
            store.removeValueForKey(key)
        }
    }
}
