/*
 * Reads a saved crash log, adds app and device details, and posts it as JSON to an error-reporting
 * endpoint, trying each base URL in turn. exceptionRequest drives the flow: readAndDeleteCrashLog
 * returns the log text and removes the file before any upload starts. request then retries across
 * the URL list from OkHttp's callback threads until one server accepts the report or every URL has
 * been tried.
 */
package com.fendara.pac.request

import android.content.Context
import android.os.Build
import android.util.Log
import com.fendara.pac.R
import com.fendara.pac.model.vo.ExceptionInfo
import com.fendara.pac.utils.AppUtils
import java.io.File
import java.io.IOException
import kotlin.math.min
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object ExceptionRequest {
    fun exceptionRequest(context: Context) {
        // No file, or a failed read, yields null, and nothing is sent.
        val crashLog = readAndDeleteCrashLog(context) ?: return

        val formattedDate = AppUtils.getFormattedDate("yyyy-MM-dd HH:mm:ss")
        val appId = context.getString(R.string.app_id)
        // Throws NumberFormatException if the app_id resource is not a plain integer.
        val appIdInt = Integer.parseInt(appId)
        val appName = context.getString(R.string.app_name)
        val model = Build.MODEL
        val brand = Build.BRAND
        val osVersion = "android " + Build.VERSION.RELEASE
        // Keeps the first 300 characters: a 1200-character log gives 300, and a 120-character log
        // gives all 120 because min picks the length.
        val shortLog = crashLog.substring(0, min(300, crashLog.length))
        val exceptionInfo = ExceptionInfo(
            appIdInt,
            appName,
            formattedDate,
            crashLog,
            model,
            brand,
            osVersion,
            shortLog
        )
        val requestBody = OkHttpRequestClient.getRequestBody(exceptionInfo)
        val urlList = AppUtils.getUrlList(context)

        request(context, urlList, requestBody, 0)
    }

    fun request(
        context: Context,
        urlList: List<String>,
        requestBody: RequestBody,
        index: Int
    ) {
        // Ends the chain of retries, and also covers an empty URL list: it logs and returns
        // without sending anything.
        if (index >= urlList.size) {
            Log.e("ExceptionRequest", "所有地址尝试失败")
            return
        }

        val currentUrl = urlList[index]
        val httpRequest = Request.Builder()
            .url("$currentUrl/api/phoneApp/pac/validate/addErrorInfo")
            .post(requestBody)
            .build()

        // enqueue is asynchronous, so each retry starts from the callback of the previous attempt,
        // and the same body is posted to every URL.
        OkHttpRequestClient.client.newCall(httpRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("ExceptionRequest", "发送异常失败，地址: $currentUrl", e)
                request(context, urlList, requestBody, index + 1)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response in both branches, including before the next URL is
                // tried.
                response.use {
                    if (it.isSuccessful) {
                        Log.i("ExceptionRequest", "发送异常成功，地址: $currentUrl")
                    } else {
                        Log.e("ExceptionRequest", "发送异常失败，尝试下一个地址: $currentUrl")
                        request(context, urlList, requestBody, index + 1)
                    }
                }
            }
        })
    }

    fun readAndDeleteCrashLog(context: Context): String? {
        val fileDir = context.filesDir.toString() + "/crash_logInfo/"
        val logInfoFile = File(fileDir, "app-crash.log")

        // 检查文件是否存在
        if (!logInfoFile.exists()) {
            return null
        }

        // Any exception while reading returns null, and the result of delete is ignored.
        return try {
            // 读取文件内容
            val logInfo = logInfoFile.bufferedReader().use { it.readText() }

            // 删除文件
            logInfoFile.delete()

            logInfo
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
