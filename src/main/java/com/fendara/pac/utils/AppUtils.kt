/*
 * Gathers stateless helpers for opening links, comparing dotted version strings, building a user
 * agent, formatting dates, reading the app version and request addresses, converting UTC
 * timestamps and saving crash traces. ValidatePackageService relies on compareVersion,
 * getAppVersion and convertUtcToLocal.
 */
package com.fendara.pac.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast

import com.fendara.pac.R

import io.sentry.Sentry
import io.sentry.instrumentation.file.SentryFileOutputStream

import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

import kotlin.random.Random

object AppUtils {
    /**
     * A null url is ignored; when no app can view the link, a short toast is shown instead of
     * crashing.
     */
    fun openInBrowser(url: String?, activity: Activity) {
        if (url == null) {
            return
        }
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        try {
            activity.startActivity(browserIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "无法打开浏览器", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 比较两个版本字符串的数值大小
     *
     * @param nowVersion 当前版本
     * @param newVersion 新版本
     * @return 正数表示当前版本大于新版本，负数表示当前版本小于新版本，0表示相等
     */
    fun compareVersion(nowVersion: String, newVersion: String): Int {
        val nowParts = nowVersion.split("\\.".toRegex())
        val newParts = newVersion.split("\\.".toRegex())
        val len = minOf(nowParts.size, newParts.size)

        // Parts are compared numerically, so 1.10 is above 1.9; an empty part counts as 0, and a
        // non-numeric part makes toInt throw NumberFormatException.
        for (i in 0 until len) {
            val nowPart = if ("" == nowParts[i]) 0 else nowParts[i].toInt()
            val newPart = if ("" == newParts[i]) 0 else newParts[i].toInt()
            val difference = nowPart - newPart
            if (difference != 0) {
                // Returns the raw difference, not -1 or 1: 1.5 against 1.2 gives 3.
                return difference
            }
        }
        // With a shared prefix the longer string wins: 1.2 against 1.2.0 gives 2 - 3 = -1, so
        // callers treat them as different.
        return nowParts.size - newParts.size
    }

    val userAgent: String
        /**
         * 获取动态的 User-Agent
         *
         * @return 动态生成的 User-Agent
         */
        get() {
            // Built fresh on each read from Build fields; the browser tokens are fixed text.
            val androidVersion = Build.VERSION.RELEASE // 获取 Android 版本
            val model = Build.MODEL // 获取设备型号
            val build = "Build/" + Build.DISPLAY // 获取构建信息

            return "Mozilla/5.0 (Linux; Android $androidVersion ;$model; $build) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0.0.0 " +
                    "Mobile Safari/537.36"
        }

    fun getFormattedDate(pattern: String): String {
        val currentDate = Date()
        // A new formatter per call uses the current default locale; an invalid pattern throws
        // IllegalArgumentException.
        val simpleDateFormat =
            SimpleDateFormat(pattern, Locale.getDefault()) // yyyy-MM-dd HH:mm:ss
        return simpleDateFormat.format(currentDate)
    }

    // 定义一个方法来获取 app 版本号
    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppVersion(context: Context): String {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.versionName
    }

    fun getUrlList(context: Context): List<String> {
        // 是否存在新地址
        val storedUrls = KvUtils.getString("NEW_URL_KEY")
        // A stored list replaces the resource list. Either list is split on commas, trimmed and
        // shuffled with a time-based seed, so the order differs between calls.
        if (storedUrls.isNullOrEmpty()) {
            val urls = context.getString(R.string.request_address)
            return urls.split(",")
                .map { it.trim() }
                .shuffled(Random(System.nanoTime()))
        }
        return storedUrls.split(",")
            .map { it.trim() }
            .shuffled(Random(System.nanoTime()))
    }

    fun convertUtcToLocal(utcTime: String): String {
        // The input carries no zone, so it is pinned to UTC and then shifted; in a UTC+8 zone the
        // clock moves eight hours forward. Input not matching the pattern throws
        // DateTimeParseException.
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        // 将字符串转换为 LocalDateTime
        val localDateTime = LocalDateTime.parse(utcTime, formatter)

        // 转换为当前时区的 ZonedDateTime
        val localZonedDateTime = localDateTime.atZone(ZoneOffset.UTC)
            .withZoneSameInstant(ZoneId.systemDefault())

        // 转换回 String 格式
        return localZonedDateTime.format(formatter)
    }

    fun saveCrashInfoToFile(context: Context, ex: Throwable) {
        val writer = StringWriter()
        PrintWriter(writer).use { pw ->
            ex.printStackTrace(pw)
            var cause = ex.cause
            // Appends each cause's own trace after the main one.
            while (cause != null) {
                cause.printStackTrace(pw)
                cause = cause.cause
            }
            Sentry.captureException(ex)
        }

        val fileName = "app-crash.log"
        val filesDir = File(context.filesDir?.absolutePath + File.separator + "crash_logInfo")
        if (!filesDir.exists()) {
            filesDir.mkdirs()
        }

        val file = File(filesDir, fileName)
        try {
            // FileOutputStream without append overwrites the file, so it holds only the latest
            // crash; write errors are printed and not rethrown.
            SentryFileOutputStream.Factory.create(FileOutputStream(file),file).use { fos ->
                fos.write(writer.toString().toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
