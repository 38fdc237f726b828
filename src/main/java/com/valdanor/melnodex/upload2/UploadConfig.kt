/*
 * Supplies the settings the upload2 task reads. The app id is fixed at "3"; the app version, user
 * agent and debug flag come from the running app; and the hosts come from HostProvider. Access
 * token, anti token and DNS are null, the network environment is 0, uploads are not parallel, and
 * stats go to a listener that drops them.
 */
package com.valdanor.melnodex.upload2

import com.melnodex.tuanzhang.network.host.TestHostConfig
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.network.AppVersion
import com.valdanor.pinduoduo.common.upload.task2.UploadCredentials
import com.valdanor.pinduoduo.common.upload.task2.UploadStatsListener
import com.valdanor.pinduoduo.common.upload.task2.UploadTaskInfo
import com.valdanor.pinduoduo.common.upload.type.UploadTypes
import okhttp3.Dns

/**
 * 配置upload2需要的域名等信息
 */
class UploadConfig : UploadTaskInfo {
    override fun getAppId(): String {
        return "3"
    }

    override fun getAccessToken(): String? {
        return null
    }

    override fun getCredentials(): UploadCredentials {
        // A new HostProvider is made per call. Its hosts are picked at each getter call, so a
        // change of test environment shows up in later reads.
        return HostProvider()
    }

    override fun getNetworkEnvironment(): Int {
        return 0
    }

    override fun getTokenInfo(): UploadTypes.UploadEnvironment {
        return UploadTypes.UploadEnvironment.DEFAULT_ENVIRONMENT
    }

    override fun getStatsListener(): UploadStatsListener? {
        // Never null: callers get a listener whose callbacks do nothing.
        return NoopReporter()
    }

    override fun getAppVersion(): String? {
        return AppVersion.versionName
    }

    override fun getAntiToken(): String? {
        return null
    }

    override fun getUserAgent(): String? {
        return PddApp.get().userAgent
    }

    override fun getDns(): Dns? {
        return null
    }

    override fun isDebug(): Boolean {
        // Debug is on only in the test environment.
        return PddApp.get().isTestEnv
    }

    override fun isParallel(): Boolean {
        return false
    }

    /**
     * Each getter picks its host string from the current test-environment flag, read on every
     * call. The signature host and the secret key both give the api host, and the upload host is
     * the file host.
     */
    internal class HostProvider : UploadCredentials {
        override fun getSignatureHost(): String {
            return if (PddApp.get().isTestEnv) TestHostConfig.host("api.staging.example") else "api.example"
        }

        override fun getSecretKey(): String {
            return if (PddApp.get().isTestEnv) TestHostConfig.host("api.staging.example") else "api.example"
        }

        override fun getUploadHost(): String {
            return if (PddApp.get().isTestEnv) TestHostConfig.host("file.staging.example") else "file.example"
        }
    }

    /**
     * Both callbacks have empty bodies, so overall upload stats and per-part stats are discarded.
     */
    class NoopReporter : UploadStatsListener {
        override fun onUploadStats(
            stringTags: Map<String, String>,
            stringStats: Map<String, String>,
            longStats: Map<String, Long>,
            floatStats: Map<String, Float>
        ) {

        }

        override fun onPartStats(
            partIndex: Int,
            partId: String,
            stringStats: Map<String, String>,
            longStats: Map<String, Long>,
            floatStats: Map<String, Float>
        ) {

        }
    }
}
