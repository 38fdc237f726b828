/*
 * Configures the upgrade manager at startup and gates the user-facing upgrade check. initUpgrade
 * builds the config with the install launcher and the UI listener, then hands over the build
 * number and version. Before loadLogo runs, it waits for a device id if none exists yet. loadLogo
 * downloads the upgrade logo once into internal storage and records its path in the upgrade prefs,
 * then continues into tryUpgrade whether the download succeeds or fails.
 */
package com.melnodex.tuanzhang.base.upgrade

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.app.ISecureService
import com.melnodex.tuanzhang.app.StringCallback
import com.valdanor.app_upgrade.PDDAppUpgradeImpl as AppUpgradeImpl
import com.valdanor.app_upgrade.UpgradeConfig as AppUpgradePrefs
import com.valdanor.app_upgrade.InstallLauncher
import com.valdanor.app_upgrade.DownloadPictureManager
import com.valdanor.core.ab.AbTestManager
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.arch.quickcall.QuickCall
import com.valdanor.pinduoduo.appcontext.AppContext
import com.valdanor.pinduoduo.upgrade.UpgradeManager
import com.valdanor.router.Router
import java.io.File
import java.io.IOException

object UpgradeHelper {

    /**
     * Read only by showUpgrade. It starts false, and this object never sets it.
     */
    var enabled = false

    @JvmStatic
    fun initUpgrade(context: Context) {
        var config = com.valdanor.pinduoduo.upgrade.UpgradeConfig()
        var upgrade = AppUpgradeImpl.getInstance(context)
        var filter = UpgradeUIListener()
        // The chained result of withHandler and setDebugMode is assigned back to config. Debug
        // mode follows the app's debug flag.
        config = config.withHandler(upgrade, filter, getIntentConfigurer()).setDebugMode(PddApp.get().isDebug)

        Logger2.info("UpgradeHelper", "initUpgrade process")
        var upgradeManager = UpgradeManager.getInstance(AppContext.getApplication())
                .configure(config)
        val upgradeParams = HashMap<String, Any>();
        upgradeParams["build_no"] = PddApp.get().appVersionCode
        upgradeParams["version"] = PddApp.get().realVersionName
        upgradeManager.setUpgradeParams(upgradeParams)

        var pddId = PddApp.get().pddId
        // With no id yet, loadLogo is deferred to the SecureService id listener. The callback's
        // value is ignored and only signals that an id now exists.
        if (TextUtils.isEmpty(pddId)) {
            Router.build("SecureService")
                    .getGlobalService(ISecureService::class.java)
                    .addPddIdListener(object : StringCallback {
                        override fun onResult(value: String) {
                            loadLogo(context, upgradeManager)
                        }
                    })
        } else {
            loadLogo(context, upgradeManager)
        }
    }

    /**
     * Does nothing until enabled is true. It checks through the manager singleton that initUpgrade
     * configured.
     */
    fun showUpgrade(context: Activity) {
        if (enabled) {
            UpgradeManager.getInstance(context).checkUpgrade(context)
        }
    }

    private fun getIntentConfigurer() = UpgradeIntentConfigurer.instance

    /**
     * Install hook given to the upgrade library. It adds read permission, adds write permission
     * only when grantWrite is set, and puts the file URI and MIME type on the install intent.
     */
    private class UpgradeIntentConfigurer : InstallLauncher {
        override fun launchInstall(context: Context, intent: Intent, type: String, file: File, grantWrite: Boolean) {
            addGrantFlags(intent, true, grantWrite)
            intent.setDataAndType(getFileUri(context, file), type)
        }

        companion object {
            val instance = UpgradeIntentConfigurer()
        }
    }

    private fun getFileUri(context: Context, file: File?): Uri? {

        if (file != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (isMediaStoreUri(file.path)) {
                val contentUri = Uri.parse("content://media/external/images/media")
                val path = file.path
                val filePath = file.path.substring(path.lastIndexOf("/") + 1)
                return Uri.withAppendedPath(contentUri, filePath)
            }
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) getFileProviderUri(context, file) else Uri.fromFile(file)
    }

    private fun isMediaStoreUri(path: String): Boolean {
        return path.contains("media/external/images/media")
    }

    /**
     * The authority is the package name plus ".tz.fileProvider". If the lookup throws, the error
     * is logged and Uri.EMPTY is returned. Null comes back only for a null context or file.
     */
    private fun getFileProviderUri(context: Context?, file: File?): Uri? {
        return if (context != null && file != null) {
            try {
                TZFileProvider.getUriForFile(context, context.packageName + ".tz.fileProvider", file)
            } catch (e: Throwable) {
                Logger2.error("UpgradeHelper", e.toString())
                Uri.EMPTY
            }
        } else {
            null
        }
    }

    private fun addGrantFlags(intent: Intent?, read: Boolean, write: Boolean) {
        if (intent == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Android Nougat和之后版本使用FLAG_GRANT_READ_URI_PERMISSION和FLAG_GRANT_WRITE_URI_PERMISSION给外部访问
            if (read) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (write) intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    private fun loadLogo(context: Context, upgradeManager: UpgradeManager) {
        val imageUrl = DownloadPictureManager.imageHost() + "/upload/upgrade_logo.png"
        var config = AppUpgradePrefs.getInstance()
        var logoPath = config.picturePath
        Logger2.info("UpgradeHelper", "configStr $imageUrl , logoPath " + logoPath)
        // The logo is fetched only while no picturePath is stored, so once a path is saved, later
        // runs go straight to tryUpgrade.
        if (!TextUtils.isEmpty(imageUrl) && TextUtils.isEmpty(logoPath)) {
            var url = imageUrl
            var file = File(context.applicationContext.getFilesDir().absolutePath + "/upgrade_picture.png")
            QuickCall.getBuilder(url)
                    .build()
                    .downloadTo(file, LogoDownloadCallback(url, upgradeManager, context))
        } else {
            tryUpgrade(upgradeManager, context)
        }
    }


    private fun tryUpgrade(upgradeManager: UpgradeManager, context: Context) {
        // dismissUpgrade is called only when the flow-control flag is on (it defaults to true) and
        // UpgradeNotifier.noticeEnabled is false. In every other case nothing happens.
        if (AbTestManager.getInstance().isFlowControl("ab_allow_upgrade_21400", true)) {
            if (!UpgradeNotifier.noticeEnabled) {
                upgradeManager.dismissUpgrade()
            }
        }
    }

    /**
     * Completion and error both lead to tryUpgrade, so a failed logo download does not stop the
     * upgrade step.
     */
    class LogoDownloadCallback(private val url: String, private val upgradeManager: UpgradeManager, private val context: Context) : QuickCall.DownloadCallback {

        override fun onComplete(file: File?) {
            var config = AppUpgradePrefs.getInstance()
            // A null file stores a null picturePath, which lets loadLogo try the download again on
            // a later start.
            config.picturePath = file?.absolutePath
            tryUpgrade(upgradeManager, context)
        }

        override fun onError(e: IOException?) {
            Logger2.warn("UpgradeHelper", "downloadLogo failed " + url, e)
            tryUpgrade(upgradeManager, context)
        }

        override fun onProgress(current: Long, total: Long) {

        }
    }

}
