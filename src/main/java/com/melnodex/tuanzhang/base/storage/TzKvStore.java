package com.melnodex.tuanzhang.base.storage;

import com.melnodex.api.KvHelper;
import com.melnodex.api.UserProtocolHelper;
import com.valdanor.kv.KvProvider;
import com.valdanor.logger.Logger2;

import xmg.mobilebase.privacy.ApiPolicy;

/**
 * The app's policy for SensitiveApiGuard: sensitive system calls run only after the user has
 * agreed to the protocol, the values they yield are kept in the "tzSensitiveApi" store, and
 * blocked calls are logged.
 */
public class TzKvStore implements ApiPolicy {

    private static final String TAG = "TzKvStore";

    private KvProvider.KvEditor kv;

    private synchronized KvProvider.KvEditor kv() {
        if (kv == null) {
            kv = KvHelper.createKv("tzSensitiveApi", true);
        }
        return kv;
    }

    @Override
    public String get(String key, String def) {
        return kv().getString(key, def);
    }

    @Override
    public boolean isEnabled() {
        return UserProtocolHelper.isUserAgreed();
    }

    @Override
    public boolean contains(String key) {
        return kv().getString(key, null) != null;
    }

    @Override
    public void put(String key, String value) {
        kv().putString(key, value);
    }

    @Override
    public void report(String api, String message) {
        Logger2.warn(TAG, "%s: %s", api, message);
    }
}
