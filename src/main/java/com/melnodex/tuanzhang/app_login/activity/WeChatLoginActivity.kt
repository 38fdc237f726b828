/*
 * Runs the WeChat login screen, where the user accepts protocol texts and starts a login chain
 * that runs from authorization code to token, optional protocol check and user info. When the
 * backend-protocol flag is on, `initView` loads protocol entries off the main thread and builds a
 * tappable agreement line; otherwise the built-in protocol view stays shown. The button handler
 * checks the checkbox and the installed package, then `requestLogin` runs the chain in coroutines
 * and switches to the main thread only to touch views. Every launched job is kept in `jobs` so
 * that `onDestroy` can cancel it.
 */
package com.melnodex.tuanzhang.app_login.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.melnodex.tuanzhang.app.ISecureService
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.app_login.R
import com.melnodex.tuanzhang.app_login.widget.LoginCheckBox
import com.melnodex.tuanzhang.app_login.wechat.WeChatLogin
import com.melnodex.tuanzhang.base.BaseActivity
import com.melnodex.tuanzhang.base.MonitorHelper
import com.melnodex.tuanzhang.base.UserAccountInfo
import com.melnodex.tuanzhang.base.config.ProtocolUrls
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base.storage.ActivityUtils
import com.melnodex.tuanzhang.base.storage.TzAbConstants
import com.melnodex.tuanzhang.base.upgrade.UpgradeNotifier
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.dialog.IconDialog
import com.melnodex.tuanzhang.login.LoginServiceHelper
import com.valdanor.core.ab.AbTestManager
import com.valdanor.logger.Logger2
import com.valdanor.merchant.util.ResourceUtils
import com.valdanor.pinduoduo.basekit.util.AppUtils
import com.valdanor.pinduoduo.lifecycle2.ColorParser
import com.valdanor.pinduoduo.upgrade.UpgradeManager
import com.valdanor.router.Router
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A login page whose Back key leads to the home screen; it is closed only by `finish` after a
 * successful login.
 */
class WeChatLoginActivity : BaseActivity() {
    /**
     * Holds the last mode passed to `setStatusBarLight`; `initView` applies the initial value
     * `true`.
     */
    private var statusBarLight = true

    private lateinit var progress: ProgressBar
    private lateinit var button: View
    private lateinit var checkBox: LoginCheckBox


    /**
     * Read once when the activity is constructed, so changing the flag later has no effect on a
     * page that is already open.
     */
    private val useNewProtocol = TzAbConstants.isLoginProtocolFromBackEnd()

    companion object {
        private const val TAG = "WeChatLoginActivity"
    }

    /**
     * Collects the protocol-fetch job and one job per login attempt; entries are never removed,
     * only cancelled together in `onDestroy`.
     */
    private val jobs = arrayListOf<Job>()

    override fun getPageName(): String = TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_login)
        initView()
        bindClickListeners()

        // The pending upgrade is dismissed only when this flow-control key is on and notices are
        // disabled; `showUpgradeNotice` below runs in every case.
        if (AbTestManager.getInstance().isFlowControl("ab_allow_upgrade_21400", true)) {
            if (!UpgradeNotifier.noticeEnabled) {
                UpgradeManager.getInstance(this).dismissUpgrade()
            }
        }
        UpgradeNotifier.showUpgradeNotice(this@WeChatLoginActivity)
    }

    private fun initView() {
        setStatusBarLight(statusBarLight)

        button = findViewById(R.id.wechat_login_btn)
        progress = findViewById(R.id.login_progress)
        checkBox = findViewById(R.id.cb_login)

        // Both the old protocol view and the checkbox are hidden first, then shown again once the
        // fetch result is known, so neither appears before that.
        val oldProtocol = findViewById<LinearLayout>(R.id.app_login_old_protocol)
        if (useNewProtocol) {
            oldProtocol.visibility = View.GONE
            checkBox.visibility = View.GONE

            // Protocol texts come from the backend; fall back to the built-in protocol view on failure
            val job = GlobalScope.launch(Dispatchers.IO) {
                // Any exception from the fetch becomes null, which the main-thread block treats
                // the same as a wrong-sized result.
                val protocols = try {
                    WeChatLogin.fetchProtocols()
                } catch (ex: Exception) {
                    Logger2.i(TAG, "get protocols detail failed :" + ex)
                    null
                }
                // Views may only be touched on the main thread, so the result is applied inside
                // `Dispatchers.Main`.
                withContext(Dispatchers.Main) {
                    // Exactly three entries are required. A list of two, for example, falls back
                    // to the old protocol view, because the sentence below indexes 0, 1 and 2.
                    if (protocols == null || protocols.size != 3) {
                        oldProtocol.visibility = View.VISIBLE
                        checkBox.visibility = View.VISIBLE
                    } else {
                        checkBox.visibility = View.VISIBLE

                        val useAgreement = findViewById<TextView>(R.id.tv_use_agreement)
                        useAgreement.visibility = View.VISIBLE

                        // The sentence alternates an uncoloured connector with a coloured,
                        // clickable protocol name: connector, name 0, connector, name 1,
                        // connector, name 2.
                        val content = SpannableStringBuilder()
                        appendSpan(content, "\u540c\u610f", null, null)
                        // Each listener opens the URL of the entry at the same index as its name.
                        appendSpan(content, protocols[0].protocolName, "#FFE02E24", View.OnClickListener {
                            openWebUrl(protocols[0].url)
                        })
                        appendSpan(content, "\u3001", null, null)
                        appendSpan(content, protocols[1].protocolName, "#FFE02E24", View.OnClickListener {
                            openWebUrl(protocols[1].url)
                        })
                        appendSpan(content, "\u548c", null, null)
                        appendSpan(content, protocols[2].protocolName, "#FFE02E24", View.OnClickListener {
                            openWebUrl(protocols[2].url)
                        })
                        // Without `LinkMovementMethod` the `ClickableSpan` taps are not delivered;
                        // the transparent highlight removes the press background.
                        useAgreement.movementMethod = LinkMovementMethod.getInstance()
                        useAgreement.highlightColor = Color.TRANSPARENT
                        useAgreement.text = content
                    }
                }
            }
            jobs.add(job)
        }
    }

    /**
     * Appends `text` as one span, coloured when `color` is given and always clickable, with the
     * click forwarded to `listener`.
     */
    private fun appendSpan(
        builder: SpannableStringBuilder,
        text: String?,
        color: String?,
        listener: View.OnClickListener?
    ) {
        // Null text becomes an empty span, so both `setSpan` calls cover the range 0 to 0.
        val span = SpannableString(text.orEmpty())
        // A null color adds no color span, so the text keeps the view's own colour. If the string
        // cannot be parsed, 0x9c9c9c is used instead.
        color?.let {
            val fgSpan =
                ForegroundColorSpan(ColorParser.parseColorOrDefault(color, 0x9c9c9c))
            span.setSpan(fgSpan, 0, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // The clickable span is attached even when the listener is null; the tap then does
        // nothing. Underline is turned off so the span looks like plain coloured text.
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                listener?.onClick(widget)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        span.setSpan(clickableSpan, 0, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        builder.append(span)
    }


    override fun onResume() {
        super.onResume()
        // Shows any pending upgrade each time the page returns to the foreground.
        UpgradeManager.getInstance(this).tryShowUpgrade(this, null)
    }

    override fun onPause() {
        super.onPause()
        UpgradeManager.getInstance(this).resumeUpgrade()
    }

    private fun setStatusBarLight(isLight: Boolean) {
        statusBarLight = isLight
        ActivityUtils.setTransparentStatusBar(this)
        // On API 23 and above the status bar icons switch to light or dark mode; below that the
        // bar is set to black instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityUtils.setStatusBarLightMode(this, isLight)
        } else {
            ActivityUtils.setStatusBarColor(this, Color.BLACK)
        }
    }

    private fun bindClickListeners() {
        button.setOnClickListener {
            // Login starts only after the protocol checkbox is ticked; otherwise a toast asks the
            // user to accept.
            if (!checkBox.isChecked()) {
                ToastUtil.show(getString(R.string.app_login_check_protocol))
                return@setOnClickListener
            }

            // If the package is missing, the handler returns before the progress indicator or the
            // monitor counter.
            if (!AppUtils.isAppInstalled(applicationContext, "com.tencent.mm")) {
                Toast.makeText(applicationContext, getText(R.string.app_login_wechat_not_installed), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                showProgress()
                requestLogin()
            }
            // Counted only when the login request has actually been started.
            MonitorHelper.monitorInc(100342L, 1L)
        }

        findViewById<View>(R.id.tv_applicable_protocol).setOnClickListener {
            openWebUrl(ProtocolUrls.getApplicableProtocolUrl())
        }
        findViewById<View>(R.id.tv_privacy_protocol).setOnClickListener {
            openWebUrl(ProtocolUrls.getPrivacyProtocolUrl())
        }
        findViewById<View>(R.id.tv_promoter_agreement).setOnClickListener {
            openWebUrl(ProtocolUrls.getPromoterProtocolUrl())
        }
    }

    private fun openWebUrl(url: String?) {
        // Opens `url` through the `web` route; a null URL is passed on unchanged.
        val request = RouteRequest2("web", null, url)
        Router2.startPage(this, request)
    }

    private fun requestLogin() {
        // `launch` without a dispatcher runs on `Dispatchers.Default`, and only the network steps
        // move to IO.
        val job = GlobalScope.launch {
            try {
                // The authorization code is awaited first; the token is created from the extracted
                // code on IO.
                val weChatCode = WeChatLogin.requestWeChatAuthCode()
                Logger2.i(TAG, "weChatCode in GlobalScope received")
                val accountInfo = withContext(Dispatchers.IO) {
                    WeChatLogin.createToken(WeChatLogin.extractWeChatCode(weChatCode))
                }

                // The account is cached before the protocol check, so a failed check must clear it
                // again.
                UserAccountInfo.saveCache(accountInfo)
                // When signing after login is enabled, a failed check clears the cache and throws.
                // The catch below then shows the generic failure toast.
                if (TzAbConstants.isSignProtocolAfterLogin()) {
                    val sighSuccess = withContext(Dispatchers.IO) {
                        WeChatLogin.checkLoginValid()
                    }
                    Logger2.i(TAG, "sighSuccess = $sighSuccess")
                    if (!sighSuccess) {
                        UserAccountInfo.clearCache()
                        throw IllegalArgumentException("sign protocol failed")
                    }
                }

                // A null user-info result only restores the button, with no toast, and the user
                // stays on the page.
                val userRoleInfo = WeChatLogin.fetchUserInfo()
                Logger2.i(TAG, "user role info = $userRoleInfo")
                if (userRoleInfo != null) {
                    UserAccountInfo.saveUserInfo(userRoleInfo)

                    // Initialises the secure service id only after user info has been saved.
                    val secureService = Router.build("SecureService").getGlobalService(ISecureService::class.java)
                    secureService.initPddId(PddApp.get().application)

                    // The login status is dispatched and the page closed on the main thread, since
                    // both affect the UI.
                    withContext(Dispatchers.Main) {
                        LoginServiceHelper.dispatchStatus(true)
                        finish()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        hideProgress()
                    }
                }
            } catch (e: Exception) {
                // Every failure, including the thrown sign-check exception, ends up here and
                // restores the button before the message is shown.
                e.printStackTrace()
                Logger2.e(TAG, "WeChat login: failed, $e")
                withContext(Dispatchers.Main) {
                    hideProgress()
                    // A `SecurityException` means an upgrade is required. The dialog cannot be
                    // cancelled, and its listener opens the store page for this package.
                    if (e is SecurityException) {
                        // The app must be upgraded before logging in again; offer the market page
                        IconDialog.IconDialogBuilder(this@WeChatLoginActivity)
                            .setCancelable(false)
                            .setNegativeVisible(false)
                            .setNegativeText(ResourceUtils.getString(R.string.app_login_go_upgrade))
                            .setNegativeListener { _, _ ->
                                try {
                                    val uri = Uri.parse("market://details?id=com.melnodex.tuanzhang")
                                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                                    // `FLAG_ACTIVITY_NEW_TASK` starts the store in its own task.
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(goToMarket)
                                } catch (e: ActivityNotFoundException) {
                                    // Thrown when no installed app handles the store URI; the
                                    // dialog action then does nothing visible.
                                    e.printStackTrace()
                                }
                            }
                            .setMessage(ResourceUtils.getString(R.string.app_login_need_upgrade))
                            .show()
                    } else {
                        // Any other failure gets a short generic toast.
                        Toast.makeText(this@WeChatLoginActivity, R.string.app_login_request_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        jobs.add(job)
    }

    private fun showProgress() {
        // Fades the button out and the progress bar in, so that `hideProgress` can reverse both.
        button.animate().alpha(0f).start()
        progress.visibility = View.VISIBLE
        progress.animate().alpha(1f).start()
    }

    private fun hideProgress() {
        // `progress` is set to `GONE` right after its fade starts, so it disappears at once while
        // the button fades back.
        progress.animate().alpha(0f).start()
        progress.visibility = View.GONE
        button.animate().alpha(1f).start()
    }

    // Back goes to the home screen instead of leaving the login page
    override fun onBackPressed() {
        val backToHome = Intent(Intent.ACTION_MAIN)
        backToHome.addCategory(Intent.CATEGORY_HOME)
        startActivity(backToHome)
    }

    override fun onDestroy() {
        // Cancels every stored job before the activity is torn down, so that no coroutine goes on
        // to resume or touch this page's views.
        jobs.forEach { it.cancel() }
        super.onDestroy()
    }
}
