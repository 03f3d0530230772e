/*
 * Runs ValidatePackage.validatePackageRequest against ApiServer and checks what it does with each
 * kind of answer. A good answer is cached with its new addresses, and a refusal is shown once.
 * Total failure retries through the proxy and falls back to the cached answer. A request that
 * throws is saved as a crash log, which ExceptionRequest sends on the next start.
 */
package com.fendara.pac

import com.fendara.pac.model.vo.ValidateVo
import com.fendara.pac.request.ExceptionRequest
import com.fendara.pac.request.OkHttpRequestClient
import com.fendara.pac.request.ValidatePackage
import com.fendara.pac.utils.KvUtils
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ValidatePackageTest : AppTest() {
    /**
     * A getter, so the file sits under the current test's application.
     */
    private val crashLog get() = File(app.filesDir, "crash_logInfo/app-crash.log")

    /**
     * Wraps a result in the server's success envelope, under data.
     */
    private fun success(validateVo: ValidateVo) = """{"success": true, "data": ${Gson().toJson(validateVo)}}"""

    /** Runs the validation as MainActivity does and waits for its callback. */
    private fun validate(): ValidateVo? {
        val results = mutableListOf<ValidateVo?>()
        ValidatePackage.validatePackageRequest(launch().get()) { results.add(it) }
        // idleUntil fails after 15 s with no callback. single() fails if the callback came more
        // than once.
        idleUntil { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun goodAnswerIsCachedWithItsNewAddresses() {
        // newAddress holds two addresses, comma-separated.
        val answer = validateVo().copy(newAddress = "${server.url},${server.url}")
        server.answer = success(answer)
        assertEquals(answer, validate())
        assertEquals(answer, Gson().fromJson(KvUtils.getString("appInfo"), ValidateVo::class.java))
        // NEW_URL_KEY takes newAddress exactly as sent.
        assertEquals(answer.newAddress, KvUtils.getString("NEW_URL_KEY"))
        val userAgent = server.next()!!.headers.getFirst("User-Agent")
        assertTrue(userAgent.startsWith("Mozilla/5.0 (Linux; Android "))
        // After "Mobile Safari/537.36" come exactly 36 digits or hyphens, with nothing else.
        assertTrue(userAgent.matches(Regex(".*Mobile Safari/537.36[0-9-]{36}")))
    }

    @Test
    fun refusalIsShownOnceHoweverManyAddressesRefuse() {
        KvUtils.put("NEW_URL_KEY", List(3) { server.url }.joinToString(","))
        // A refusal must never reach the callback.
        ValidatePackage.validatePackageRequest(launch().get()) { throw AssertionError("no answer") }
        // Each of the three addresses is asked once.
        repeat(3) { server.next()!! }
        awaitValidationEnd()
        idleUntil { ShadowDialog.getShownDialogs().isNotEmpty() }
        // Three refusals give one dialog, through the hasShownDialog flag that device() resets.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun everyAddressFailingRetriesOnceThroughTheProxyThenGivesTheCachedAnswer() {
        val cached = validateVo()
        KvUtils.put("appInfo", Gson().toJson(cached))
        server.status = 500
        // The only address answers 500, so the callback receives the answer stored in appInfo.
        assertEquals(cached, validate())
        // One direct try and one retry through the proxy.
        assertEquals(2, server.requests.size)
        // useProxy stays on after the retry.
        assertTrue(OkHttpRequestClient.useProxy)
    }

    @Test
    fun failingRequestIsSavedAsCrashLogAndSentOnTheNextStart() {
        // A 200 answer whose body is not JSON, so reading it throws.
        val broken = ApiServer(answer = "<html>")
        // The broken address is tried first, and the good one second.
        KvUtils.put("NEW_URL_KEY", "${broken.url},${server.url}")
        server.answer = success(validateVo().copy(newAddress = server.url))
        // Validation still succeeds through the second address.
        validate()
        // The crash log is written off the main thread, so the test waits for it.
        idleUntil { crashLog.exists() }
        broken.close()
        ExceptionRequest.exceptionRequest(app)
        val report = server.next("/addErrorInfo")!!
        // The report carries the JSONException raised on the "<html>" body.
        assertTrue(report.body.contains("org.json.JSONException"))
    }
}
