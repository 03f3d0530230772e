/*
 * Shows the app's two alert dialogs: a message that can be raised from any thread and can close
 * itself after a delay, and a choice between downloading the new version inside the app or in the
 * browser. The choice hands the URL to DownloadUtils or AppUtils.
 */
package com.fendara.pac.log

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.fendara.pac.utils.AppUtils
import com.fendara.pac.utils.DownloadUtils

object ShowDialog {
    /**
     * 显示提示框；可从任意线程调用，总在主线程显示。给出 millis 时到时自动关闭
     */
    fun showAlertDialog(context: Context, message: String, millis: Long? = null) {
        val handler = Handler(Looper.getMainLooper())
        // Posting to the main looper lets worker threads call this, because the dialog is built
        // and shown on the main thread. The delayed dismiss runs there too, millis after the
        // dialog appeared.
        handler.post {
            val dialog = AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show()
            if (millis != null) {
                handler.postDelayed({ dialog.dismiss() }, millis)
            }
        }
    }

    /**
     * 选择下载方式：应用内下载或浏览器打开
     */
    fun showDownloadChoiceDialog(activity: Activity, url: String?) {
        AlertDialog.Builder(activity)
            .setTitle("下载最新版本")
            .setItems(arrayOf("应用内下载", "浏览器打开")) { _, which ->
                if (which == 0) {
                    DownloadUtils.initiateFileDownload(url, activity)
                } else {
                    AppUtils.openInBrowser(url, activity)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
