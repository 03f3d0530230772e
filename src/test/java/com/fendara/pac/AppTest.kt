package com.fendara.pac

import android.app.AppOpsManager
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.fendara.pac.activity.MainActivity
import com.fendara.pac.model.vo.ValidateVo
import com.fendara.pac.request.OkHttpRequestClient
import com.fendara.pac.request.ValidatePackage
import com.fendara.pac.utils.ActiveDateUtils
import com.fendara.pac.utils.KvUtils
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import renreNo.RenreNo

/**
 * The device of the app's start (LaunchApp), the app's process state reset between tests, and a
 * server of the app's API on 127.0.0.1 that the app reaches through its own setting, NEW_URL_KEY.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on its own port.
     */
    val server = ApiServer()

    @Before
    fun device() {
        ShadowEnvironment.addExternalDir("/storage/emulated/0")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        // Initialised before the stored values below are written.
        MMKV.initialize(app)
        // Points the app at this test's server rather than its bundled addresses.
        KvUtils.put("NEW_URL_KEY", server.url)
        // Clears what an earlier test may have left: the cached answer, the first-install and
        // active-date marks, the one-dialog flag and the proxy switch.
        KvUtils.put("appInfo", "")
        KvUtils.put("isFirstInstall", true)
        ActiveDateUtils.setActiveDate(false)
        ValidatePackage.hasShownDialog.set(false)
        OkHttpRequestClient.useProxy = false
        OkHttpRequestClient.reset()
    }

    @After
    fun stop() {
        // Frees the port and stops any Xray a test started, so nothing carries over into the next
        // test.
        server.close()
        RenreNo.stopXray()
    }

    /** Starts the app on a device that has not given it all-files access yet. */
    fun launch(): ActivityController<MainActivity> {
        // Without the access, the app opens the settings screen at start. launch returns with that
        // request still pending.
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The user allows or refuses all-files access on the settings screen that the app opened. */
    fun answerSettingsScreen(activity: Activity, granted: Boolean) {
        allFilesAccess(if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
        // The mode is set before the result arrives, because the app reads it when the screen
        // returns.
        val settingsScreen = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(settingsScreen.intent, Activity.RESULT_OK, null)
    }

    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)

    /** Runs what the app's threads post to the main looper until [done], 15 s at most. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // idle runs what is already posted. The sleep gives the request threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Fails on timeout instead of letting the test go on as if done.
        assertTrue(done())
    }

    /**
     * ValidatePackage gives up 4 s after it started when no answer was good. A test that ends on a
     * refusal waits for that, so that no request of its own is still running in the next test.
     */
    fun awaitValidationEnd() = Thread.sleep(4_500)

    /**
     * Defaults: a licence 30 days ahead, equal versions, a config Xray can start, and status 1.
     * The URLs point at this test's server.
     */
    fun validateVo(
        appMaxVersion: String = "1.0.0",
        appVersion: String = "1.0.0",
        forceUpdate: Boolean = false,
        xrayConfig: String? = XRAY_CONFIG,
        expirationAt: String = utc(hours = 30 * 24),
        sslExpirationAt: String? = utc(hours = 30 * 24),
    ) = ValidateVo(
        "${server.url}/home", appMaxVersion, appVersion, "${server.url}/app.apk", forceUpdate,
        xrayConfig, expirationAt, sslExpirationAt, 1
    )

    companion object {
        // The inbound asks for port 0. RulesTest checks that PROXY_ADDRESS matches the port in the
        // config.json the app writes.
        const val XRAY_CONFIG = """{"inbounds":[{"listen":"127.0.0.1","port":0,"protocol":"socks"}],"outbounds":[{"protocol":"freedom"}]}"""

        /** Now plus [hours], as the server writes its times. */
        fun utc(hours: Int): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() + hours * 3_600_000L))
    }
}

/** Answers every request with [status] and [answer], and keeps what it was sent. */
class ApiServer(var status: Int = 200, var answer: String = """{"success": false, "message": "refused"}""") {
    class Request(val path: String, val headers: Headers, val body: String)

    val requests = LinkedBlockingQueue<Request>()
    /**
     * Port 0 lets the system pick a free port, so parallel runs don't clash.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // Recorded before answering, so a test that sees the reply also finds the request.
            requests.add(Request(exchange.requestURI.path, exchange.requestHeaders, body))
            val bytes = answer.toByteArray()
            // The length is exact, so the client reads the whole answer and the exchange closes.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Read after start, from the port actually bound.
     */
    val url = "http://127.0.0.1:${server.address.port}"

    /** The next request whose path ends with [path], skipping others; null after 10 s without one. */
    fun next(path: String = ""): Request? =
        generateSequence { requests.poll(10, TimeUnit.SECONDS) }.firstOrNull { it.path.endsWith(path) }

    /**
     * Delay 0 stops at once, so the next test never meets this server.
     */
    fun close() = server.stop(0)
}
