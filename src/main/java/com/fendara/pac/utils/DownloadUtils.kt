/*
 * Saves a URL's content as a new item in the shared Downloads collection and tells the user how it
 * went. It guesses a file name from the URL and inserts a MediaStore row to get a content URI. An
 * okdownload task then writes into that URI. Its listener logs progress, shows toasts at start and
 * end, and after a completed download tries to open the file with an ACTION_VIEW intent. The
 * listener keeps references to the activity and the inserted URI until the task ends.
 */
package com.fendara.pac.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist

object DownloadUtils {

    fun initiateFileDownload(url: String?, activity: Activity) {
        // A null URL returns quietly, with no toast and no row inserted.
        if (url == null) return
        // 获取文件名
        val fileName = URLUtil.guessFileName(url, null, null)
        val contentResolver = activity.contentResolver
        // The row is typed as generic binary and placed under the Downloads relative path;
        // MediaStore.Downloads is only present from API 29.
        val contentValues = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val uri =
            contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        // When the insert gives no URI, the user gets a toast and no task is built or queued.
        if (uri == null) {
            Toast.makeText(activity, "无法创建文件", Toast.LENGTH_SHORT).show()
            return
        }
        // 开始下载任务
        val task = DownloadTask.Builder(url, uri)
            .setMinIntervalMillisCallbackProcess(30) // 每30毫秒回调一次进度
            .setPassIfAlreadyCompleted(true) // 文件已完成则跳过下载
            .build()
        task.enqueue(object : DownloadListener1() {
            override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {
                Log.i("DownloadUtils", "开始下载的url: $url")
                Toast.makeText(activity, "开始下载：${task.filename}", Toast.LENGTH_LONG)
                    .show()
            }

            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
            }

            override fun connected(
                task: DownloadTask,
                blockCount: Int,
                currentOffset: Long,
                totalLength: Long,
            ) {

            }

            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                // With no length known yet, totalLength is zero or negative and no percent can be
                // given. Example: 512 of 2048 bytes gives 25.
                if (totalLength <= 0) return
                val progress =
                    (currentOffset * 100 / totalLength).toInt() // 当前下载进度
                Log.i("DownloadUtils", "下载进度：$progress%")
            }

            @SuppressLint("QueryPermissionsNeeded")
            override fun taskEnd(
                task: DownloadTask,
                cause: EndCause,
                realCause: Exception?,
                model: Listener1Assist.Listener1Model,
            ) {
                // taskEnd runs for every end cause, failure and cancel included; only a completed
                // download is told as done and opened.
                if (cause != EndCause.COMPLETED) {
                    Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show()
                    return
                }
                Log.i("DownloadUtils", "下载完成")
                // The toast joins the content URI's path with the task's filename, so it shows a
                // MediaStore path rather than a folder on disk.
                Toast.makeText(
                    activity, "下载完成目录：${uri.path}/${task.filename}",
                    Toast.LENGTH_LONG
                ).show()
                try {
                    // The viewer gets the same content URI with a wildcard type and read
                    // permission granted on it.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "*/*")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // 授权访问
                    }
                    // If no activity matches, a toast says so; any exception while starting one is
                    // only logged, so a failure here never reaches the caller.
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        activity.startActivity(intent)
                    } else {
                        Toast.makeText(activity, "无法打开下载目录", Toast.LENGTH_SHORT)
                            .show()
                    }
                } catch (e: Exception) {
                    Log.i("DownloadUtils", "无法打开下载目录")
                }
            }
        })
    }
}
