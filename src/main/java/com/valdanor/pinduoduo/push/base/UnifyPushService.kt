/*
 * Sets up or tears down push channels on request through start intents. Setup copies credential
 * extras into PushPlatformConfig, then calls init on every channel from
 * PushListenerDispatcher.loadChannels(); teardown calls deInit on each.
 */
package com.valdanor.pinduoduo.push.base

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class UnifyPushService : Service() {

    fun initChannels(context: Context) {
        for (c in PushListenerDispatcher.loadChannels()) {
            c.init(context)
        }
    }

    fun deInitChannels(context: Context) {
        for (c in PushListenerDispatcher.loadChannels()) {
            c.deInit(context)
        }
    }

    /**
     * Returning null means clients cannot bind, so the service is driven by start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent skips both branches and only the base start result is returned.
        intent?.let {
            // action 0 configures and initialises all channels, action 1 deinitialises them
            when (it.getIntExtra("action", 0)) {
                0 -> {
                    PushPlatformConfig.PushCredentials.appId = it.getStringExtra("config_xiaomi_id")
                    PushPlatformConfig.PushCredentials.appKey = it.getStringExtra("config_xiaomi_key")
                    PushPlatformConfig.OppoPushInfo.appKey = it.getStringExtra("config_oppo_key")
                    PushPlatformConfig.OppoPushInfo.appSecret = it.getStringExtra("config_oppo_secret")
                    // A missing id extra throws NullPointerException and a non-numeric one
                    // NumberFormatException, so no channel gets initialised.
                    PushPlatformConfig.AccessCredentials.setId(it.getStringExtra("config_xinge_id")!!.toLong())
                    PushPlatformConfig.AccessCredentials.setKey(it.getStringExtra("config_xinge_key"))

                    initChannels(application)
                }
                1 -> {
                    deInitChannels(application)
                }
                else -> {
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }
}
