package com.melnodex.tuanzhang.shell

import com.melnodex.api.IKvService
import com.melnodex.api.ILoginService
import com.melnodex.tuanzhang.login.LoginServiceHelper
import com.melnodex.tuanzhang.base.UserAccountInfo
import com.melnodex.tuanzhang.base.cpssign.CpsSignManager
import com.melnodex.tuanzhang.network.RequestHandler
import com.melnodex.tuanzhang.network.host.HostConfig
import com.melnodex.tuanzhang.network.resource.ResultStatus
import com.melnodex.tuanzhang.storage.SessionStore
import com.valdanor.abtest.api.AbTestService
import com.valdanor.abtest.impl.AbProvider
import com.valdanor.abtest.impl.AbProviderImpl
import com.valdanor.core.ab.AbTestManager
import com.valdanor.melnodex.remote_config.RemoteConfigProxy
import com.valdanor.router.Router
import kotlinx.coroutines.runBlocking
import okhttp3.CertificatePinner
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate

/** The app's HTTP client against a local API server: headers, cookies, JSON replies, error codes. */
// A sandbox of its own: after an earlier test's consent TzApp's start reports to this server too
// (crash and APM start-up, remote config), which would take the replies queued here.
@Config(instrumentedPackages = ["com.melnodex.tuanzhang.shell.HttpClientsTest"])
@RunWith(RobolectricTestRunner::class)
class HttpClientsTest {
    private val server = MockWebServer()

    class Echo(val name: String? = null, val count: Int = 0)

    /** A/B switches with the configurable pin list turned off. */
    class FixedPins : AbProvider by AbProviderImpl() {
        override fun ab(): AbTestService = object : AbTestService by AbProviderImpl().ab() {
            override fun isFlowControl(key: String, value: Boolean) = value && key != "http.new_pin_list_2110"
        }
    }

    @Before
    fun setUp() {
        server.start()
        System.setProperty("tz.test.host", "127.0.0.1:" + server.port)
        HostConfig.setEnvironment(true, true)
        Router.build("KvService").getGlobalService(IKvService::class.java)!!.init(RuntimeEnvironment.getApplication())
        val account = UserAccountInfo()
        account.uid = 7L
        account.uin = "uin-7"
        account.token = "token-7"
        account.acid = "acid-7"
        UserAccountInfo.saveCache(account)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("tz.test.host")
    }

    @Test
    fun jsonRepliesBecomeResourcesAndRequestsCarryHeadersAndCookies() = runBlocking {
        server.enqueue(MockResponse().setBody("{\"name\":\"tz\",\"count\":2}").addHeader("Set-Cookie", "api_uid=abc; Path=/"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("oops"))
        val url = HostConfig.getInstance().apiHost + "/api/echo"

        val ok = RequestHandler.post(url, JSONObject().put("q", 1), Echo::class.java)
        assertEquals(ResultStatus.SUCCESS, ok.status)
        assertEquals("tz", ok.data!!.name)
        assertEquals(2, ok.data!!.count)
        val first = server.takeRequest()
        assertEquals("token-7", first.getHeader("AccessToken"))
        assertEquals("ddjb", first.getHeader("p-appname"))
        assertEquals("{\"q\":1}", first.body.readUtf8())

        val failed = RequestHandler.get(url, Echo::class.java)
        assertEquals(ResultStatus.ERROR, failed.status)
        assertEquals(500, failed.code)
        assertNull(failed.data)
        assertEquals("api_uid=abc", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun cpsSignIsFetchedAndKept() = runBlocking {
        server.enqueue(MockResponse().setBody("{\"success\":true,\"errorCode\":0,\"result\":{\"cpsSign\":\"S1\",\"pid\":\"P1\",\"duoId\":9,\"authDuoId\":\"A1\",\"zsDuoId\":\"Z1\"}}"))
        CpsSignManager.updateCpsSign()
        val sign = CpsSignManager.getCpsSign()
        assertNotNull(sign)
        assertEquals("S1", sign!!.cpsSign)
        assertEquals(9L, sign.duoId)
        assertEquals("/api/jinbao/utils/get_mp_launch_parameters", server.takeRequest().path)
    }

    @Test
    fun expiredTokenCodeLogsOut() = runBlocking {
        val heard = mutableListOf<Boolean>()
        val listener = ILoginService.LoginStatusListener { heard.add(it) }
        LoginServiceHelper.addLoginStatusListener(listener)
        try {
            server.enqueue(MockResponse().setBody("{\"error_code\":40001,\"error_msg\":\"expired\"}"))
            RequestHandler.post(HostConfig.getInstance().apiHost + "/api/echo", null, Echo::class.java)
        } finally {
            LoginServiceHelper.removeLoginStatusListener(listener)
        }
        assertEquals("", SessionStore.getToken())
        assertEquals(listOf(false), heard)
    }
    @Test
    fun bannedCodeAlsoShowsItsMessage() = runBlocking {
        // Toasts within two seconds of the last one are dropped; this clears any earlier test's.
        Thread.sleep(2100)
        server.enqueue(MockResponse().setBody("{\"error_code\":270004,\"error_msg\":\"account limited\"}"))
        RequestHandler.post(HostConfig.getInstance().apiHost + "/api/echo", null, Echo::class.java)
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", SessionStore.getToken())
        assertEquals("account limited", (ShadowToast.getLatestToast().view as TextView).text.toString())
        // Leaves no two-second gap behind for the next test's toast.
        Thread.sleep(2100)
    }

    @Test
    fun theFixedPinsAcceptTheirRootCertificate() {
        AbTestManager.setDelegateClass(FixedPins::class.java)
        try {
            val build = Class.forName("com.melnodex.tuanzhang.network.CertPinnerProvider").getDeclaredMethod("buildPinner")
            build.isAccessible = true
            val pinner = build.invoke(null) as CertificatePinner
            // one of the pinned roots, as the JDK's trust store holds it
            val store = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray())
            val root = store.aliases().toList().map { store.getCertificate(it) as X509Certificate }
                .first { it.subjectX500Principal.name.startsWith("CN=DigiCert Global Root CA,") }
            pinner.check("api.alpha-mall.example", listOf(root))
        } finally {
            AbTestManager.setDelegateClass(RemoteConfigProxy::class.java)
        }
    }
}
