/*
 * A debug screen that shows the stored user info and gives buttons to inspect and change app
 * state: open the H5 index page, dump the app data tree, /proc/self/status, storage sizes or a
 * memory report, switch between the X5 and system WebView, look up A/B and config keys, reset
 * remote config, send logs to logcat and clear the cache. Dump results go to the tvUserInfo text
 * view and key lookups go to tv_debug. The file tree dump and the storage report run in
 * GlobalScope coroutines on Dispatchers.IO and post their text back on Dispatchers.Main. The other
 * actions run on the click thread. The clickCount and x5Kernel fields hold the only state kept
 * between presses.
 */
package com.melnodex.tuanzhang.webframe

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.melvetor.android.common.netinfo.MemoryUtils
import com.melvetor.android.common.netinfo.SizeFormatter
import com.melnodex.api.LogHelper
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.network.host.HostConfig
import com.tencent.smtt.sdk.QbSdk
import com.valdanor.core.ab.AbTestManager
import com.valdanor.config.ConfigManager
import com.valdanor.pinduoduo.arch.config.RemoteConfig
import com.valdanor.pinduoduo.basekit.storage.StorageUtils
import com.valdanor.pinduoduo.basekit.util.CacheUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserInfoFragment : BaseFragment() {

    /**
     * Counts presses of the dump button, and the count modulo 4 picks the next dump. Because it
     * starts at 0, the first press dumps the file tree.
     */
    var clickCount: Int = 0
    var x5Kernel: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated with attachToRoot false, because the view returned from
        // onCreateView is attached by the fragment manager.
        return attachToStatusBarBackgroundLayout(
            inflater.inflate(
                WebFrameResources.LayoutRes.fragment_user_info,
                container,
                false
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarVisibility(false)
        view.findViewById<ImageView>(WebFrameResources.IdRes.ivBack)
            .setOnClickListener { onBackPressed() }
        val userTextView: TextView = view.findViewById(WebFrameResources.IdRes.tvUserInfo)
        // The user info is read once, when the view is created, and is not refreshed later.
        userTextView.text = PddApp.get().userInfo
        view.findViewById<AppCompatButton>(WebFrameResources.IdRes.btnOpenIndex).setOnClickListener {
            // The path is appended as is, so h5Url should not end in a slash, or the URL gets a
            // double slash.
            openWebPage(HostConfig.getInstance().h5Url + "/index.html")
        }
        // Each press runs one dump in turn and labels the button with the next one.
        view.findViewById<AppCompatButton>(WebFrameResources.IdRes.btnDump).setOnClickListener {
            // Trace: count 0 dumps files, 1 shows /proc/self/status, 2 builds the storage report,
            // 3 shows memory, and 4 starts again with files. Each branch sets the button label to
            // the name of the step the next press will run.
            if ((clickCount % 4) == 0) {
                // dumpFiles returns at once, and its text replaces the view's content later, when
                // the walk finishes.
                dumpFiles()
                view.findViewById<AppCompatButton>(WebFrameResources.IdRes.btnDump)
                    .setText("/proc/self/status")
            } else if ((clickCount % 4) == 1) {
                // Unlike the file and storage dumps, this read runs on the click thread.
                view.findViewById<TextView>(WebFrameResources.IdRes.tvUserInfo)
                    .setText(readProcSelfStatus())
                view.findViewById<AppCompatButton>(WebFrameResources.IdRes.btnDump)
                    .setText("dumpStorage")
            } else if ((clickCount % 4) == 2) {
                // The storage walk sums the size of every file under the data directory, so it
                // runs off the main thread. Its result is written to the view captured in
                // onViewCreated.
                GlobalScope.launch(Dispatchers.IO) {
                    val result: StringBuilder = buildStorageReport()
                    withContext(Dispatchers.Main) {
                        view.findViewById<TextView>(WebFrameResources.IdRes.tvUserInfo)
                            .setText(result)
                    }

                }
                view.findViewById<AppCompatButton>(WebFrameResources.IdRes.btnDump)
                    .setText("Memory")
            } else {
                view.findViewById<TextView>(WebFrameResources.IdRes.tvUserInfo)
                    .setText(MemoryUtils.buildMemoryReport(PddApp.get().application))
                view.findViewById<AppCompatButton>(WebFrameResources.IdRes.btnDump)
                    .setText(getText(WebFrameResources.WebFrameStrings.dump_files))
            }
            // The count goes up after the branch runs, so the branch sees the count from before
            // this press.
            ++clickCount
        }
        view.findViewById<AppCompatButton>(WebFrameResources.IdRes.btnLog)
            .setOnClickListener(DebugToggleClickListener)
        view.findViewById<AppCompatButton>(WebFrameResources.IdRes.btnKernel).setOnClickListener {
            // x5Kernel starts true, so the first press forces the system WebView. It only
            // records presses in this fragment instance and is back to true when the fragment is
            // recreated.
            if (x5Kernel) {
                QbSdk.forceSysWebView()
                view.findViewById<TextView>(WebFrameResources.IdRes.tvUserInfo).text = "系统内核"
                x5Kernel = false
            } else {
                com.tencent.smtt.sdk.QbSdk.unForceSysWebView()
                view.findViewById<TextView>(WebFrameResources.IdRes.tvUserInfo).text = "x5内核"
                x5Kernel = true
            }
        }
        view.findViewById<AppCompatButton>(WebFrameResources.IdRes.btnClearCache)
            .setOnClickListener(CacheClearClickListener)
        view.findViewById<Button>(WebFrameResources.IdRes.btnFlowControl).setOnClickListener {
            // The et_ab field supplies the key for three buttons: flow control, A/B boolean and
            // experiment value. Only the config lookup reads et_config.
            val text: String = view.findViewById<AppCompatEditText>(WebFrameResources.IdRes.et_ab).text.toString()
            // For example, key "foo" with result true shows "foo : true"; false is passed as the
            // second argument here.
            view.findViewById<TextView>(WebFrameResources.IdRes.tv_debug).text = String.format(
                "%s : %s", text,
                AbTestManager.getInstance().isFlowControl(text, false)
            )
        }
        view.findViewById<Button>(WebFrameResources.IdRes.btnConfig).setOnClickListener {
            val text: String = view.findViewById<AppCompatEditText>(WebFrameResources.IdRes.et_config).text.toString()
            view.findViewById<TextView>(WebFrameResources.IdRes.tv_debug).text = String.format(
                "%s : %s", text,
                ConfigManager.getInstance().getConfiguration(text, "")
            )
        }
        view.findViewById<Button>(WebFrameResources.IdRes.btnAbBoolean).setOnClickListener {
            val text: String = view.findViewById<AppCompatEditText>(WebFrameResources.IdRes.et_ab).text.toString()
            view.findViewById<TextView>(WebFrameResources.IdRes.tv_debug).text = String.format(
                "%s : %s", text,
                AbTestManager.getBoolean(text, false)
            )
        }
        view.findViewById<Button>(WebFrameResources.IdRes.btnExpValue).setOnClickListener {
            val text: String = view.findViewById<AppCompatEditText>(WebFrameResources.IdRes.et_ab).text.toString()
            view.findViewById<TextView>(WebFrameResources.IdRes.tv_debug).text = String.format(
                "%s : %s", text,
                AbTestManager.getInstance().getExpValue(text, "")
            )
        }
        view.findViewById<Button>(WebFrameResources.IdRes.btnResetConfig)
            .setOnClickListener(ConfigResetClickListener)
    }

    /**
     * Builds a web request for the URL, with null as the second argument, and starts it with this
     * fragment as the caller.
     */
    private fun openWebPage(url: String) {
        Router2.startPage(
            this,
            WebRouter.createRequest(
                url,
                null
            )
        )
    }

    /**
     * The header line ends in "\n" but each status line ends in "\r\n". readLines reads the whole
     * file at once, and a read failure is not caught here, so it propagates into the click
     * handler.
     */
    private fun readProcSelfStatus(): String {
        val sb = StringBuilder(2048)
        sb.append("/proc/self/status").append("\n")
        File("/proc/self/status").readLines().forEach {
            sb.append(it).append("\r\n")
        }
        return sb.toString()
    }

    /**
     * Lists every entry under the parent of filesDir, one path per line, below that root's
     * absolute path.
     */
    private fun dumpFiles() {
        GlobalScope.launch(Dispatchers.IO) {
            val sb = StringBuilder(2048)
            val app = PddApp.get()
            val fileDir = app.application.filesDir
            // If filesDir has no parent, nothing is appended and the view is set to empty text.
            val formatPath = fileDir.parentFile
            formatPath?.also { f ->
                sb.append(f.absolutePath)
                // The top-level entries are not checked against the "HTTP Cache" name; only
                // entries below them are.
                f.listFiles()?.forEach {
                    appendFileTreeEntry(sb, it, "")
                }
            }
            withContext(Dispatchers.Main) {
                // view is null if the fragment's view was destroyed before the walk finished; in
                // that case the result is dropped.
                val userinfo = (view ?: return@withContext).findViewById<TextView>(
                    WebFrameResources.IdRes.tvUserInfo
                )
                userinfo.text = sb
            }
        }
    }

    /**
     * Writes each entry as prefix + separator + name on its own line, with the prefix holding the
     * path from the root. For example, a top-level directory cache that holds a.txt writes
     * "/cache" and then "/cache/a.txt".
     */
    private fun appendFileTreeEntry(
        sb: StringBuilder,
        file: File,
        prefix: String
    ) {
        if (file.isDirectory) {
            sb.append("\n").append(prefix)
                .append(File.separator)
                .append(file.name)
            val fileList = file.listFiles()
            fileList?.forEach {
                // Any child named "HTTP Cache", file or directory, is left out together with
                // everything below it.
                if ("HTTP Cache" != it.name) {
                    appendFileTreeEntry(
                        sb,
                        it,
                        prefix + File.separator + file.name
                    )
                }
            }
        } else {
            sb.append("\n").append(prefix)
                .append(File.separator)
                .append(file.name)
        }
    }

    /**
     * Reports the size of the app data directory (the parent of filesDir) and of the system data
     * directory, then the time both took. The calling thread's name comes first, with no separator
     * before the path.
     */
    private fun buildStorageReport(): StringBuilder {
        val result = StringBuilder(256)
        val start = System.currentTimeMillis()
        val app = PddApp.get()
        var filesDir = app.application.filesDir
        // Falls back to filesDir itself when it has no parent.
        if (null != filesDir.parentFile) {
            filesDir = filesDir.parentFile
        }
        val fileSize = directorySize(filesDir)
        val dataSize = StorageUtils.getDataDirectorySize()
        val report = result.append(Thread.currentThread().name)
            .append(filesDir.absolutePath)
            .append(" file size :")
            .append(SizeFormatter.formatBytes(fileSize.toDouble())).append("\n")
            .append(Environment.getDataDirectory().absolutePath)
            .append(" file size :")
            .append(SizeFormatter.formatBytes(dataSize.toDouble())).append("\n")
        val time = System.currentTimeMillis() - start
        return report.append("consume ").append(time).append("ms")
    }

    /**
     * Adds up the lengths of all files below the given directory, recursing into subdirectories. A
     * directory's own entry adds nothing, and a directory that returns null from listFiles counts
     * as 0.
     */
    private fun directorySize(file: File): Long {
        var size: Long = 0
        try {
            val list = file.listFiles()
            if (null != list) {
                var i = 0
                val len = list.size
                while (i < len) {
                    size += (if (list[i].isDirectory) {
                        directorySize(list[i])
                    } else {
                        list[i].length()
                    })
                    i++
                }
            }
        } catch (ignore: java.lang.Exception) {

        }
        return size
    }

    override fun getName(): String {
        return "UserInfoFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Stateless singleton, so one instance serves every fragment. It clears the remote config
     * cache, syncs and then starts polling, in that order.
     */
    private object ConfigResetClickListener :
        View.OnClickListener {
        override fun onClick(v: View) {
            RemoteConfig.getInstance().clearCache()
            RemoteConfig.getInstance().syncConfig()
            RemoteConfig.getInstance().startPolling()
        }
    }

    private object DebugToggleClickListener :
        View.OnClickListener {
        /**
         * Only turns logcat output on; this screen has no control that turns it off again.
         */
        override fun onClick(v: View) {
            LogHelper.setLogToLogcat(true)
        }
    }

    private object CacheClearClickListener :
        View.OnClickListener {
        /**
         * Runs on the click thread, with no confirmation shown on screen.
         */
        override fun onClick(v: View) {
            CacheUtils.clearCache()
        }
    }
}
