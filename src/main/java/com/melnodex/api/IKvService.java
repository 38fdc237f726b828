package com.melnodex.api;

import android.content.Context;

import com.valdanor.kv.KvProvider;
import com.valdanor.router.ModuleService;

/**
 * The app's key-value storage service ("KvService"): set up once at start, then a KvProvider.
 */
public interface IKvService extends ModuleService, KvProvider {
    void init(Context context);
}
