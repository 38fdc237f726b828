/*
 * Supplies KvProvider editors backed by MMKV. Each createKV call opens the MMKV instance named by
 * moduleId, in multi-process or single-process mode, and wraps it in an editor whose reads and
 * writes go straight to that instance.
 */
package com.melnodex.tuanzhang.app

import com.tencent.mmkv.MMKV
import com.valdanor.kv.KvProvider

class KvFactory : KvProvider {
    override fun createKV(moduleId: String, multiProcess: Boolean): KvProvider.KvEditor {
        return MmkvKvStore(MMKV.mmkvWithID(moduleId, if (multiProcess) MMKV.MULTI_PROCESS_MODE else MMKV.SINGLE_PROCESS_MODE))
    }


    /**
     * Every method forwards to the MMKV call of the same name, and the getters return defaultValue
     * when the key is absent.
     */
    private class MmkvKvStore(private val mmkv: MMKV) : KvProvider.KvEditor {

        override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
            return mmkv.getBoolean(key, defaultValue)
        }

        override fun putBoolean(key: String, value: Boolean) {
            mmkv.putBoolean(key, value)
        }

        override fun remove(key: String) {
            mmkv.remove(key)
        }

        override fun getInt(key: String, defaultValue: Int): Int {
            return mmkv.getInt(key, defaultValue)
        }

        override fun putInt(key: String, value: Int) {
            mmkv.putInt(key, value)
        }

        override fun getLong(key: String, defaultValue: Long): Long {
            return mmkv.getLong(key, defaultValue)
        }

        override fun putLong(key: String, value: Long) {
            mmkv.putLong(key, value)
        }

        /**
         * A null value is passed on to MMKV unchanged.
         */
        override fun putString(key: String, value: String?) {
            mmkv.putString(key, value)
        }

        override fun getString(key: String, defaultValue: String?): String? {
            return mmkv.getString(key, defaultValue)
        }
    }
}
