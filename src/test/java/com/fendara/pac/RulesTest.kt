/*
 * Checks the app's rules one by one, mostly without the screen: version comparison, the server
 * address list, expiry and active-day counting, the version check, starting Xray from a config,
 * the free-port fallback and the crash report's retries. Each test starts from AppTest's device,
 * which empties appInfo, calls setActiveDate(false) and points NEW_URL_KEY at the local ApiServer.
 */
package com.fendara.pac

import com.fendara.pac.model.constants.AppConstants
import com.fendara.pac.request.ExceptionRequest
import com.fendara.pac.service.validate.ValidatePackageService
import com.fendara.pac.service.xray.XrayService
import com.fendara.pac.utils.ActiveDateUtils
import com.fendara.pac.utils.AppUtils
import com.fendara.pac.utils.ExpirationUtils
import com.fendara.pac.utils.KvUtils
import com.fendara.pac.utils.XrayUtils
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class RulesTest : AppTest() {
    @Test
    fun compareVersionComparesSegmentsAsNumbers() {
        assertEquals(0, AppUtils.compareVersion("1.2.3", "1.2.3"))
        // Segments compare as numbers, so 1.10 is above 1.2; a text comparison would rank it
        // lower. The test pins the exact value 8, not just the sign.
        assertEquals(8, AppUtils.compareVersion("1.10", "1.2"))
        assertTrue(AppUtils.compareVersion("1.2.3", "2.0") < 0)
        // A version that is a prefix of a longer one counts as lower, even when the extra segment
        // is 0.
        assertEquals(-1, AppUtils.compareVersion("1.2", "1.2.0"))
    }

    @Test
    fun serverAddressesAreTheBundledListOrTheNewOnesShuffled() {
        // An empty NEW_URL_KEY falls back to the two bundled addresses.
        KvUtils.put("NEW_URL_KEY", "")
        assertEquals(setOf("http://127.0.0.1:18080", "http://localhost:18080"), AppUtils.getUrlList(app).toSet())
        val newAddresses = (1..6).map { "http://127.0.0.1:$it" }
        // Spaces around commas are dropped, because the sorted list must equal the six addresses
        // exactly.
        KvUtils.put("NEW_URL_KEY", newAddresses.joinToString(" , "))
        val orders = List(20) { AppUtils.getUrlList(app) }
        assertTrue(orders.all { it.sorted() == newAddresses })
        // Over 20 calls at least two orders must differ, so the list is shuffled each time and not
        // merely kept.
        assertTrue(orders.toSet().size > 1)
    }

    @Test
    fun expiryIsCountedInWholeDaysFromUtcTimes() {
        assertTrue(ExpirationUtils.isNotExpired(utc(hours = 1)))
        assertFalse(ExpirationUtils.isNotExpired(utc(hours = -1)))
        // Days are whole and cut down: 36 hours gives 1, and 12 hours past expiry gives 0 rather
        // than a negative count.
        assertEquals(1, ExpirationUtils.getDaysExpiration(utc(hours = 36)))
        assertEquals(0, ExpirationUtils.getDaysExpiration(utc(hours = -12)))
    }

    @Test
    fun activeDateIsNewOnlyOncePerDay() {
        assertTrue(ActiveDateUtils.isActiveDate())
        // Marking the day makes it no longer new. A stored date from another day makes it new
        // again.
        ActiveDateUtils.setActiveDate(true)
        assertFalse(ActiveDateUtils.isActiveDate())
        KvUtils.put("isActiveDate", "2020-01-01")
        assertTrue(ActiveDateUtils.isActiveDate())
        // An unstored key reads as true.
        assertEquals(true, KvUtils.getBoolean("never stored"))
    }

    @Test
    fun checkVersionStopsOnAForcedUpdateAndShowsTheLinkWhenTheServersVersionsDiffer() {
        val service = ValidatePackageService()
        // A forced update with a maximum above 1.0.0 stops with this message and still shows the
        // download link.
        val stop = assertThrows(Exception::class.java) { service.checkVersion(app, "2.0.0", "2.0.0", true) }
        assertEquals("当前版本: 1.0.0，请更新最新版本: 2.0.0，否则无法使用", stop.message)
        assertTrue(AppConstants.downloadTextIsVisible)
        // When both server versions equal the installed one, the link is hidden.
        service.checkVersion(app, "1.0.0", "1.0.0", true)
        assertFalse(AppConstants.downloadTextIsVisible)
        // Without force, differing versions only show the link and do not throw.
        service.checkVersion(app, "2.0.0", "1.5.0", false)
        assertTrue(AppConstants.downloadTextIsVisible)
        assertEquals("当前版本: 1.0.0", AppConstants.versionText)
    }

    @Test
    fun validateMessageStartsXrayOnTheConfigsPortOrSaysWhyNot() = runBlocking {
        val activity = launch().get()
        val service = ValidatePackageService()
        assertEquals(true, service.validateMessage(validateVo(), activity))
        // The port is read back from the written config.json, not from the config sent, and
        // PROXY_ADDRESS must match it.
        val inbound = JSONObject(File(app.filesDir, "config.json").readText()).getJSONArray("inbounds").getJSONObject(0)
        assertEquals("127.0.0.1:" + inbound.getInt("port"), AppConstants.PROXY_ADDRESS)
        // The three outcomes are: true when Xray started, false with no config, and null for a
        // config that cannot start it.
        assertEquals(false, service.validateMessage(validateVo(xrayConfig = null), activity))
        assertNull(service.validateMessage(validateVo(xrayConfig = "{}"), activity))
    }

    @Test
    @Config(shadows = [ShadowRenreNo::class], instrumentedPackages = ["renreNo"])
    fun freePortFallsBackTo10808() {
        // No answer, an empty one, an unsuccessful one and an undecodable one all lead to port
        // 10808.
        for (answer in listOf(null, "", XrayUtils.encode("""{"success": false}"""), "not base64 json")) {
            ShadowRenreNo.freePorts = answer
            assertEquals(10808, XrayService.getEnableLocalPort())
        }
    }

    @Test
    fun crashReportTriesTheNextAddressAndNeedsALog() {
        // With no crash log this sends nothing. If it did, the poll at the end would find a third
        // request.
        ExceptionRequest.exceptionRequest(app)
        File(app.filesDir, "crash_logInfo").mkdirs()
        File(app.filesDir, "crash_logInfo/app-crash.log").writeText("crash")
        server.status = 500
        // The same failing address twice shows that a failure moves on to the next address.
        KvUtils.put("NEW_URL_KEY", "${server.url},${server.url}")
        ExceptionRequest.exceptionRequest(app)
        repeat(2) { assertTrue(server.next()!!.body.contains("\"log\":\"crash\"")) }
        // Nothing more within 1 s, so the report stops once both addresses failed.
        assertNull(server.requests.poll(1, TimeUnit.SECONDS))
    }
}
