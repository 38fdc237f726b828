package com.melnodex.api;

import android.app.Application;
import android.content.Context;

import com.valdanor.router.ModuleService;

/**
 * Push channels and the push token ("IPushService").
 */
public interface IPushService extends ModuleService {
    void init(Application context);

    void onTerminate(Context context);

    void bindPushToken(Context context);

    void unbindPushToken(Context context);
}
