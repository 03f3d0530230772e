/*
 * Validates the app package against a list of server base URLs and passes the first usable
 * ValidateVo to a callback on the main thread. validatePackageRequest builds the body from
 * ANDROID_ID, install flags and the app id, then request posts it to every URL in parallel; the
 * first parsed result completes a shared CompletableDeferred and is cached under "appInfo". If
 * nothing arrives within four seconds and no dialog was shown, one proxy retry follows, then the
 * cached data.
 */
package com.fendara.pac.request

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.gson.GsonBuilder
import com.fendara.pac.R
import com.fendara.pac.log.ShowDialog
import com.fendara.pac.model.vo.PhoneAppInfo
import com.fendara.pac.model.vo.ValidateVo
import com.fendara.pac.utils.ActiveDateUtils
import com.fendara.pac.utils.AppUtils
import com.fendara.pac.utils.KvUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.use
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object ValidatePackage {

    /**
     * Limits each validation to one proxy retry: validatePackageRequest resets it and request sets
     * it before recursing.
     */
    var proxyEnabled = false
    /**
     * Keeps concurrent failures from opening more than one dialog; nothing here resets it, and
     * once set it also suppresses the retry and fallback callback.
     */
    val hasShownDialog = AtomicBoolean(false)
    /**
     * Sent as the deviceNum header, so request called directly before validatePackageRequest sends
     * an empty string.
     */
    var deviceNum = ""

    @SuppressLint("HardwareIds")
    fun validatePackageRequest(context: Context, callback: (ValidateVo?) -> Unit) {
        deviceNum = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        )
        val firstInstall = KvUtils.getBoolean("isFirstInstall")
        val isActiveDate = ActiveDateUtils.isActiveDate()
        // The app_id resource must parse as an Int, otherwise toInt throws NumberFormatException.
        val appId = context.getString(R.string.app_id).toInt()
        val phoneAppInfo = PhoneAppInfo(appId, deviceNum,firstInstall,isActiveDate, 1)
        val requestBody = OkHttpRequestClient.getRequestBody(phoneAppInfo)
        val urlList = AppUtils.getUrlList(context)
        proxyEnabled=false
        request(context, urlList, requestBody, callback)
    }

    fun request(context: Context, urlList: List<String>, requestBody: RequestBody, callback: (ValidateVo?) -> Unit) {
        val client = OkHttpRequestClient.client
        val deferredResult = CompletableDeferred<ValidateVo?>()
        CoroutineScope(Dispatchers.IO).launch {
            // Every URL is posted at once; the async results are never awaited, only
            // deferredResult decides the outcome.
            val deferredList = urlList.map { url ->
                async {
                    val request = Request.Builder()
                        .url("$url/api/phoneApp/pac/validate/validatePackage")
                        .header("deviceNum", deviceNum)
                        .post(requestBody)
                        .build()
                    try {
                        return@async client.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                val responseBody = response.body?.string()
                                if (!responseBody.isNullOrEmpty()) {
                                    val jsonObject = JSONObject(responseBody)
                                    val success: Boolean = jsonObject.getBoolean("success")
                                    if (!success) {
                                        val message = jsonObject.getString("message")
                                        Log.i("ValidatePackage", message)
                                        if (hasShownDialog.compareAndSet(false, true)) {
                                            ShowDialog.showAlertDialog(context,message)
                                        }
                                        return@use null
                                    }
                                    val data = jsonObject.getString("data")
                                    // getString turns a JSON null into the text "null", so this
                                    // catches a null data field.
                                    if (data=="null") return@use null
                                    val gson = GsonBuilder().create()
                                    val validateVo = gson.fromJson(data, ValidateVo::class.java)
                                    // Only the first parsed response completes the deferred and
                                    // writes the cache; later ones just return their value.
                                    if (!deferredResult.isCompleted) {
                                        deferredResult.complete(validateVo)
                                        val jsonString = gson.toJson(validateVo)
                                        KvUtils.put("appInfo",jsonString)
                                        if (validateVo.newAddress.isNotEmpty()){//新地址写入kv
                                            KvUtils.put("NEW_URL_KEY",validateVo.newAddress)
                                        }
                                        Log.i("ValidatePackage",jsonString )
                                    }
                                    return@use validateVo
                                }
                            }
                            null
                        }
                    } catch (e: Exception) {
                        // Network or JSON errors are logged and saved to a crash file, and that
                        // URL yields null.
                        Log.e("TAG", "请求失败: $url", e)
                        AppUtils.saveCrashInfoToFile(context, e)
                    }
                    return@async null
                }
            }
            // With three URLs where one answers at 1.2 s, the callback gets that result; if none
            // answers by 4000 ms, the retry or fallback path runs.
            val firstValidResponse = withTimeoutOrNull(4000L) { deferredResult.await() }
            if (firstValidResponse != null) {
                withContext(Dispatchers.Main) { callback(firstValidResponse) }
            } else if (!hasShownDialog.get()) {
                if (!proxyEnabled) {
                    Log.e("TAG", "所有URL请求失败，启用代理重新请求")
                    proxyEnabled=true
                    OkHttpRequestClient.enableProxy(context)
                    // Reuses the same body and URL list; proxyEnabled now being true stops a third
                    // round.
                    request(context, urlList, requestBody, callback)
                } else {
                    Log.e("TAG", "代理模式下请求仍然失败，返回旧数据")
                    withContext(Dispatchers.Main) { callback(returnOldAppInfo())}
                }
            }
        }
    }

    //返回旧数据
    fun returnOldAppInfo(): ValidateVo? {
        // The last response cached by request, or null when none has been stored.
        val data = KvUtils.getString("appInfo")
        if (data.isNullOrEmpty()) return null
        val gson = GsonBuilder().create()
        return gson.fromJson(data, ValidateVo::class.java)
    }
}
