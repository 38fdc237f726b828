/*
 * Keeps session values such as the token, ids and user role in a KvProvider editor, behind typed
 * getters and setters. init must run before any other call, because every accessor uses the
 * lateinit editor and would throw if it were still unset. During init, values still held in the
 * default SharedPreferences are copied into the editor under the same keys. Each old key is then
 * removed, so a later init finds nothing to copy.
 */
package com.melnodex.tuanzhang.storage

import android.content.Context
import android.preference.PreferenceManager
import com.melnodex.tuanzhang.base.entity.ClientType
import com.valdanor.kv.KvProvider
import java.util.UUID

object SessionStore {

    /**
     * Set only by init; every accessor below reads it.
     */
    private lateinit var sDefault: KvProvider.KvEditor

    fun init(context: Context, kv: KvProvider.KvEditor) {
        sDefault = kv

        // 兼容之前存储的内容
        migrateLegacyPrefs(context)
    }

    private fun migrateLegacyPrefs(context: Context) {
        val defaultSp = PreferenceManager.getDefaultSharedPreferences(context)
        val pddId = defaultSp.getString("PDD_ID", null)
        val acid = defaultSp.getString("CACHED_ACID", null)
        val token = defaultSp.getString("CACHED_TOKEN", null)
        // Here 0 means absent, so a stored uid of 0 is neither migrated nor removed.
        val uid = defaultSp.getLong("CACHED_UID", 0)
        val uin = defaultSp.getString("CACHED_UIN", null)

        // Each old key is removed just after its value is written through the matching setter,
        // which leaves one copy per key.
        if (pddId != null) {
            setPddId(pddId)
            defaultSp.edit().remove("PDD_ID").apply()
        }
        if (acid != null) {
            setAcid(acid)
            defaultSp.edit().remove("CACHED_ACID").apply()
        }
        if (token != null) {
            setToken(token)
            defaultSp.edit().remove("CACHED_TOKEN").apply()
        }
        if (uin != null) {
            setUin(uin)
            defaultSp.edit().remove("CACHED_UIN").apply()
        }
        if (uid != 0L) {
            setUid(uid)
            defaultSp.edit().remove("CACHED_UID").apply()
        }
    }

    fun putString(key: String, value: String?) { sDefault.putString(key, value) }
    fun getString(key: String, def: String?): String? { return sDefault.getString(key, def) }

    fun getBoolean(key: String, def: Boolean): Boolean { return sDefault.getBoolean(key, def) }

    fun putLong(key: String, value: Long) { sDefault.putLong(key, value) }
    fun getLong(key: String, def: Long): Long { return sDefault.getLong(key, def) }

    fun putInt(key: String, value: Int) { sDefault.putInt(key, value) }
    fun getInt(key: String, def: Int): Int { return sDefault.getInt(key, def) }

    fun remove(key: String) { sDefault.remove(key) }

    fun getPddId(): String? { return getString("PDD_ID", "") }

    fun setPddId(pddId: String) { putString("PDD_ID", pddId) }

    fun getAcid(): String? { return getString("CACHED_ACID", "") }

    fun setAcid(acid: String) { putString("CACHED_ACID", acid) }

    fun getToken(): String? { return getString("CACHED_TOKEN", "") }

    fun setToken(token: String) { putString("CACHED_TOKEN", token) }

    fun getUid(): Long { return getLong("CACHED_UID", 0) }

    fun setUid(uid: Long) { putLong("CACHED_UID", uid) }

    fun getUin(): String? { return getString("CACHED_UIN", "") }

    fun setUin(uin: String) { putString("CACHED_UIN", uin) }

    fun setInstallToken(token: String) { putString("KV_INSTALL_TOKEN", token) }

    /**
     * Creates a random UUID when the stored value is missing or empty and saves it, so later calls
     * return the same token.
     */
    fun getInstallToken(): String? {
        var token = getString("KV_INSTALL_TOKEN", "")
        if (token.isNullOrEmpty()) {
            token = UUID.randomUUID().toString()
            setInstallToken(token)
        }
        return token
    }

    fun setUserRole(role: Int) { putInt("KV_USER_ROLE", role) }

    /**
     * Without a stored role this returns ClientType.B_CLIENT.code but does not write it back.
     */
    fun getUserRole(): Int {
        return getInt("KV_USER_ROLE", ClientType.B_CLIENT.code)
    }
}
