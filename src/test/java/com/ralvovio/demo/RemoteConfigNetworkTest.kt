/*
 * Runs RemoteConfigManager against one local HTTPS MockWebServer that answers by Host header plus
 * path. Each test puts the hosts and paths it needs into replies, and every other request gets
 * 404. The server starts once for the class, while replies is cleared and a bus listener
 * registered before each test. The tests cover the stored getters, failed fetches, host probing
 * and choice, host_changed events and the usage counter.
 */
package com.ralvovio.demo

import android.content.Context
import android.os.Looper
import com.ralvovio.presentation.entity.HostEntity
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observable
import rx.functions.Action0
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The app's fixed hosts (host-list.example and the rest) reach a local HTTPS server on port 443:
 * the hosts file that surefire names maps them to 127.0.0.1, and the JVM trusts the server's
 * certificate.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigNetworkTest {
    /**
     * Records every host posted under the host_changed tag; a host delivered off the main thread
     * is stored with a prefix, so comparisons with plain host strings fail.
     */
    class HostListener {
        val hosts = mutableListOf<String>()

        /**
         * TRAMPOLINE runs the handler on the posting thread, so the main-thread check tests where
         * the manager posts from.
         */
        @Subscribe(thread = EventThread.TRAMPOLINE, tags = [Tag("host_changed")])
        fun onHostChanged(host: String) {
            // The bus's subscribers get the new host on the main thread.
            hosts += if (Looper.getMainLooper().isCurrentThread) host else "off the main thread: $host"
        }
    }

    private val listener = HostListener()

    @Before
    fun listen() {
        // replies lives in the companion and outlasts each test, so leftovers would otherwise
        // answer this test's requests.
        replies.clear()
        RxBus.get().register(listener)
    }

    @After
    fun stopListening() {
        RxBus.get().unregister(listener)
    }

    /**
     * Keys are host and path with no scheme, matching the dispatcher's Host header plus request
     * path.
     */
    private fun reply(hostAndPath: String, body: String, code: Int = 200) {
        replies[hostAndPath] = MockResponse().setResponseCode(code).setBody(body)
    }

    /**
     * Runs one fetch to completion on this thread, so the stored values are in place on return;
     * single also fails the test if the fetch errors.
     */
    private fun applyConfig(json: String) {
        reply("host-list.example/client/api/v1/config", json)
        RemoteConfigManager.fetchConfigFromProxy().toBlocking().single()
    }

    @Test
    fun fetchConfigFromProxyStoresTheConfigForTheGetters() {
        applyConfig(
            """{"hosts":["https://a.example/","http://b.example"],"aclUrl":"https://acl.example/acl",
            "email":"help@mail.example","tg":"@help","crisp":"crisp-key","target":3,"codeRegister":1,
            "captchaLogin":2,"notice":0,"checkin":0,"lineLocationRegex":"^(..)","lineExcludeLoc":0,
            "loginless":1,"loginlessLink":"https://l.example/1,https://l.example/2","hostSource":"github",
            "paymentConfig":{},"animator":"[{},{}]"}"""
        )

        val rm = RemoteConfigManager
        assertEquals(listOf("https://a.example/", "http://b.example"), rm.getHostList())
        assertArrayEquals(arrayOf("domain:a.example", "domain:b.example"), ProxyRules.directDomains)
        assertEquals("https://acl.example/acl", ProxyRules.aclUrl)
        assertEquals("help@mail.example", rm.getEmail())
        assertEquals("@help", rm.getTg())
        assertTrue(rm.hasCrispKey())
        assertEquals("crisp-key", rm.getCrispKey())
        assertEquals(3, rm.getTarget())
        assertTrue(rm.isCodeRegister())
        assertEquals(2, rm.getCaptchaLogin())
        assertEquals(0, rm.notice())
        assertFalse(rm.isCheckin())
        assertEquals("^(..)", rm.getLineLocationRegex())
        assertFalse(rm.isLineExcludeLoc())
        assertTrue(rm.isLoginless())
        assertEquals(listOf("https://l.example/1", "https://l.example/2"), rm.getLoginLessLinks())
        assertEquals("github", rm.getHostSource())
        assertNotNull(rm.getPaymentConfig())
        assertEquals(2, rm.getAnimators()?.size)
        assertFalse(rm.isLogin())

        // The raw prefs dump must not contain the plain email, so the value is not stored as
        // readable text.
        val stored = AppGlobals.get().context().getSharedPreferences("_remote_config", Context.MODE_PRIVATE).all
        assertFalse(stored.toString(), stored.toString().contains("help@mail.example"))
    }

    @Test
    fun aConfigReplyOtherThan200IsAnErrorAndStoresNothing() {
        reply("host-list.example/client/api/v1/config", """{"email":"help@mail.example"}""", code = 500)
        // runCatching catches the error that toBlocking rethrows, so the test can go on to check
        // that nothing was stored.
        val error = runCatching { RemoteConfigManager.fetchConfigFromProxy().toBlocking().single() }
        assertTrue(error.isFailure)
        // Both are the fresh-install defaults, so the 500 body overwrote nothing.
        assertEquals("", RemoteConfigManager.getEmail())
        assertEquals(listOf(""), RemoteConfigManager.getHostList())
    }

    @Test
    fun aHostThatFailsFirstDoesNotEndTheFetchWhileAnotherHostAnswers() {
        // mirror.example answers only after 500 ms, while dead.example has no config reply and
        // fails first; the fetch must still end with mirror's config.
        replies["mirror.example/client/api/v1/config"] =
            MockResponse().setBody("""{"email":"help@mail.example"}""").setHeadersDelay(500, TimeUnit.MILLISECONDS)
        val hosts = Observable.just(listOf(HostEntity("https://dead.example/"), HostEntity("https://mirror.example/")))
        // The method is reached by reflection and called on the RemoteConfigManager object, with
        // the host list as its only argument.
        val fetch = RemoteConfigManager::class.java.getDeclaredMethod("fetchConfigFromHosts", Observable::class.java)
        fetch.isAccessible = true
        (fetch.invoke(RemoteConfigManager, hosts) as Observable<*>).toBlocking().single()
        assertEquals("help@mail.example", RemoteConfigManager.getEmail())
    }

    @Test
    fun fetchVersionHandsTheVersionToTheCenterAndDeliversIt() {
        reply("host-list.example/client/api/v1/version", "{}")
        val versions = RemoteConfigManager.fetchVersion().awaitOnMain()
        assertEquals(1, versions.size)
        assertSame(versions[0], AppVersionCenter.getInstance().latest)
    }

    @Test
    fun fetchProxyListGivesBothMirrorListsInOrder() {
        // A body of two lines gives two entries, and the lists come back mirror first and
        // raw-mirror second.
        reply("mirror.example/packagelist/proxy.txt", "p1\np2")
        reply("raw-mirror.example/packagelist/proxy.txt", "p3")
        assertEquals(listOf(listOf("p1", "p2"), listOf("p3")), RemoteConfigManager.fetchProxyList().awaitOnMain())
    }

    @Test
    fun fetchHostTakesASingleConfiguredHostWithoutAProbe() {
        applyConfig("""{"hosts":["https://mirror.example/"]}""")
        // The count is taken before the fetch, so the check below shows that a single host was
        // chosen without any probe request.
        val requests = server.requestCount
        assertEquals(listOf("https://mirror.example/"), RemoteConfigManager.fetchHost().awaitOnMain())
        assertEquals(requests, server.requestCount)
        assertEquals("https://mirror.example/", RemoteConfigManager.getHost2())
        // Exactly one host_changed event came, and it was delivered on the main thread.
        assertEquals(listOf("https://mirror.example/"), listener.hosts)
    }

    @Test
    fun fetchHostChoosesTheHostThatAnswersElseTheDefaultPanel() {
        // Only mirror.example's root answers, so the probe picks it over dead.example.
        reply("mirror.example/", "up")
        applyConfig("""{"hosts":["https://dead.example/","https://mirror.example/"]}""")
        assertEquals(listOf("https://mirror.example/"), RemoteConfigManager.fetchHost().awaitOnMain())
        assertEquals("https://mirror.example/", RemoteConfigManager.getHost2())

        applyConfig("""{"hosts":["https://dead.example/","https://gone.example/"]}""")
        // With no host answering, fetchHost falls back to the default panel, the same value
        // getHost2 gives on a fresh install.
        assertEquals(listOf("https://default-panel.example/"), RemoteConfigManager.fetchHost().awaitOnMain())
        assertEquals("https://default-panel.example/", RemoteConfigManager.getHost2())
        // Each fetchHost call posts one event, in order.
        assertEquals(listOf("https://mirror.example/", "https://default-panel.example/"), listener.hosts)
    }

    @Test
    fun checkUsageLimitChecksTheHostsOnTheCallThatReachesTheThreshold() {
        reply("mirror.example/", "up")
        applyConfig("""{"hosts":["https://dead.example/","https://mirror.example/"]}""")
        var hostAtCallback: String? = null
        // The callback captures getHost2 at the moment it runs, so mirror.example there shows the
        // host check finished before the callback.
        val callback = Action0 { hostAtCallback = RemoteConfigManager.getHost2() }

        // UserConfig sets the threshold at 5: calls one to four only count and return false, and
        // the fifth returns true and starts the check.
        repeat(4) { assertFalse(RemoteConfigManager.checkUsageLimit(callback)) }
        assertTrue(RemoteConfigManager.checkUsageLimit(callback))
        // The callback comes after the asynchronous probe, so the main looper is drained until it
        // has run.
        idleMainUntil { hostAtCallback != null }
        assertEquals("https://mirror.example/", hostAtCallback)
        // The counter starts again from zero.
        assertFalse(RemoteConfigManager.checkUsageLimit(callback))
    }

    companion object {
        // Read by the server's threads while a test writes it.
        private val replies = ConcurrentHashMap<String, MockResponse>()
        private val server = MockWebServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // One certificate names every host the tests expect an answer from, so hostname checks
            // pass on the single server.
            val certificate = HeldCertificate.Builder()
                .addSubjectAlternativeName("host-list.example")
                .addSubjectAlternativeName("mirror.example")
                .addSubjectAlternativeName("raw-mirror.example")
                .addSubjectAlternativeName("default-panel.example")
                .build()
            // The certificate goes into a PKCS12 file that becomes the JVM's default trust store;
            // this must happen before the default SSL context is first built, because that context
            // reads the properties only once.
            val trustStore = KeyStore.getInstance("PKCS12")
            trustStore.load(null, null)
            trustStore.setCertificateEntry("server", certificate.certificate())
            val file = File.createTempFile("trust", ".p12")
            file.deleteOnExit()
            file.outputStream().use { trustStore.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")

            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            // HTTP/1.1 only, so that each request names its host in the Host header.
            server.setProtocols(listOf(Protocol.HTTP_1_1))
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    replies[request.getHeader("Host") + request.path] ?: MockResponse().setResponseCode(404)
            }
            server.start(443)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.shutdown()
        }
    }
}
