package com.melnodex.api;

import android.content.Context;

import com.valdanor.kv.KvProvider;
import com.valdanor.router.ModuleService;

/** The key-value store service ("KvService"): sets the stores up, then creates them by name. */
public interface IKvService extends KvProvider, ModuleService {
    void init(Context context);
}
