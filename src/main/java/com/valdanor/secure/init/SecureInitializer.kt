/*
 * Sets up the secure library at app start. It opens the encrypted store, initializes the secure
 * context and OAID according to AB flags and user consent, then plugs storage, logging and host
 * callbacks into SecureDelegate. Storage callbacks read and write SecureStore, logs go to Logger2,
 * and switches come from AbTestManager. SecureStore.open runs first because the storage callbacks
 * and the background OAID save all touch its store.
 */
package com.valdanor.secure.init

import android.content.Context

import com.melnodex.api.UserProtocolHelper
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.storage.TzAbConstants
import com.valdanor.core.ab.AbTestManager
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.OaidManager
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils
import com.valdanor.pinduoduo.executor.ThreadBiz
import com.valdanor.pinduoduo.executor.ThreadPoolManager
import com.valdanor.pinduoduo.secure.SecureContext
import com.valdanor.pinduoduo.secure.SecureDelegate
import com.valdanor.pinduoduo.secure.callback.SecureLogger
import com.valdanor.pinduoduo.secure.callback.SecureStorage

object SecureInitializer{


    @JvmStatic
    fun init(context: Context) {
        SecureStore.open()
        SecureContext.initContext(context, 4)

        //初始化Oaid
        if (!TzAbConstants.isInitOaidLate()) {
            OaidManager.getInstance().init(context)
        } else if(UserProtocolHelper.isUserAgreed()){
            OaidManager.getInstance().init(context)
        }

        //保存Oaid
        if (TzAbConstants.isSaveOaid()) {
            // The save runs as a pooled background task, so it stores whatever OAID the manager
            // holds when the task executes.
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.HX,"SecureInit#secureInit", OaidSaver)
        }

        SecureDelegate.setEventListener(object : SecureStorage.Listener {
            override fun getString(key: String?, defaultValue: String?): String {
                // A null result from the store becomes an empty string to satisfy the non-null
                // return type.
                return SecureStore.getValue(key, defaultValue) ?: ""
            }

            override fun putString(key: String?, value: String?) {
                // A pair with a null key or a null value is dropped without being written.
                if (key != null && value != null) {
                    SecureStore.putValue(key, value)
                }
            }

            override fun remove(key: String?) {
                SecureStore.removeValue(key)
            }
        })

        SecureDelegate.setLoggerListener(object : SecureLogger.Listener {
            override fun info(cls: String?, msg: String?, vararg args: Any?) {
                Logger2.info(cls, msg, *args)
            }

            override fun info(cls: String?, msg: String?) {
                Logger2.info(cls, msg)
            }

            override fun warn(cls: String?, msg: String?) {
                Logger2.warn(cls, msg)
            }

            override fun warn(cls: String?, msg: String?, vararg args: Any?) {
                Logger2.verbose(cls, msg, *args)
            }

            override fun error(cls: String?, msg: String?, vararg args: Any?) {
                Logger2.error(cls, msg, *args)
            }

            override fun debug(cls: String?, msg: String?, vararg args: Any?) {
                Logger2.debug(cls, msg, *args)
            }
        })

        SecureDelegate.setProcessList(listOf("wifi_config", "connected_wifi", "ringtone"))

        SecureDelegate.setHost(object : SecureDelegate.Host {
            override fun getSwitch(key: String?, defaultValue: Boolean): Boolean {
                val value: Boolean
                // A null or empty key skips the AB lookup and returns the default directly.
                if (key.isNullOrEmpty()) {
                    value = defaultValue
                } else {
                    value = AbTestManager.getBoolean(key, defaultValue)
                }
                return value
            }

            override fun isInMainProcess(): Boolean {
                return ProcessUtils.isMainProcess()
            }

            override fun getPlatformValue(): String {
                return PddApp.getInstance().getPlatform()
            }

            override fun getIntConfig(soName: String): Int {
                return 0
            }
        })
    }

    private object OaidSaver : Runnable {
        override fun run() {
            SecureStore.saveOaid(OaidManager.getInstance().getOaid())
        }
    }
}
