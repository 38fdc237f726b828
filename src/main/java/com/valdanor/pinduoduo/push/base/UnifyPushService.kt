package com.valdanor.pinduoduo.push.base

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class UnifyPushService : Service() {

    fun initChannels(context: Context) {
        for (c in PushChannelRegistry.channelIterator()) {
            c.init(context)
        }
    }

    fun deInitChannels(context: Context) {
        for (c in PushChannelRegistry.channelIterator()) {
            c.deInit(context)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent does nothing.
        intent?.let {
            // action 0 configures and initialises all channels, action 1 deinitialises them
            when (it.getIntExtra("action", 0)) {
                // An intent without an "action" extra falls here and initialises.
                0 -> {
                    XiaomiConfig.setId(it.getStringExtra("config_xiaomi_id"))
                    XiaomiConfig.setKey(it.getStringExtra("config_xiaomi_key"))
                    OppoConfig.setKey(it.getStringExtra("config_oppo_key"))
                    OppoConfig.setSecret(it.getStringExtra("config_oppo_secret"))
                    // A missing extra throws NullPointerException and a non-numeric one throws
                    // NumberFormatException, ending the call before any channel is initialised.
                    XingeConfig.setId(it.getStringExtra("config_xinge_id")!!.toLong())
                    XingeConfig.setKey(it.getStringExtra("config_xinge_key"))

                    // All config setters run first so values are in place when channels
                    // initialise.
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
