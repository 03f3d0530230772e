/*
 * Applies a subscription check result: it shows expiry and update warnings, then restarts the Xray
 * proxy with the received configuration. validateMessage updates AppConstants and stored flags,
 * and runs checkVersion when status is non-zero. It then stops Xray through RenreNo and starts it
 * through XrayService on a free local port. checkVersion reports a required update by throwing,
 * which validateMessage catches like any other failure.
 */
package com.fendara.pac.service.validate

import android.content.Context
import android.util.Log

import com.fendara.pac.log.ShowDialog
import com.fendara.pac.model.constants.AppConstants
import com.fendara.pac.model.vo.ValidateVo
import com.fendara.pac.service.xray.XrayService
import com.fendara.pac.utils.ActiveDateUtils
import com.fendara.pac.utils.AppUtils
import com.fendara.pac.utils.ExpirationUtils
import com.fendara.pac.utils.KvUtils

import renreNo.RenreNo

import org.json.JSONObject

class ValidatePackageService {
    /**
     * Returns true once Xray is started and false when there is no Xray config. Returns null when
     * any step throws, after stopping Xray and showing the exception message.
     */
    suspend fun validateMessage(validateVo: ValidateVo, context: Context): Boolean? {
        try {
            // 读取验证结果
            val appMaxVersion = validateVo.appMaxVersion
            val appVersion = validateVo.appVersion
            val downloadUrl = validateVo.downloadUrl
            val forceUpdate = validateVo.forceUpdate
            val xrayConfig = validateVo.xrayConfig
            val expirationAt = validateVo.expirationAt
            val status = validateVo.status
            val sslExpirationAt = validateVo.sslExpirationAt

            // 更新全局配置
            AppConstants.downloadAppUrl = downloadUrl

            // 设置首次安装标识
            KvUtils.put("isFirstInstall", false)
            // Both this and the first-install flag are written before any check, so they stay set
            // even if validation later fails.
            ActiveDateUtils.setActiveDate(true)

            // 套餐状态校验
            val daysExpiration = ExpirationUtils.getDaysExpiration(expirationAt)
            if (sslExpirationAt != null) {
                val notExpired = ExpirationUtils.isNotExpired(sslExpirationAt)
                if (!notExpired) {
                     ShowDialog.showAlertDialog(context,"您的SSL证书已过期，过期时间:${AppUtils.convertUtcToLocal(sslExpirationAt)}", 5000L)
                }
            }

            // Also fires for zero or negative counts, so an already expired package shows, for
            // example, -2 days left.
            if (daysExpiration <= 7L) {
                ShowDialog.showAlertDialog(context,"您的套餐还有 $daysExpiration 天到期，到期时间:${AppUtils.convertUtcToLocal(expirationAt)}", 5000L)
            }

            // 版本信息校验
            if(status!=0){
                checkVersion(context,appMaxVersion, appVersion, forceUpdate)
                Log.i("ValidatePackageService", "版本信息验证成功")
            }
            // 先销毁，后续重开
            RenreNo.stopXray()
            Log.i("ValidatePackageService", "套餐信息验证成功")

            // 启动Xray服务
            if (xrayConfig != null) {
                val localPort = XrayService.getEnableLocalPort()
                val xrayConfigJson = JSONObject(xrayConfig)
                // Only the first inbound gets the free port; a config without an inbounds array
                // throws here and ends in the catch block.
                xrayConfigJson.getJSONArray("inbounds").getJSONObject(0).put("port", localPort)
                // setWebViewProxy reads this value, so WebView uses the new port only when it is
                // called after this assignment.
                AppConstants.PROXY_ADDRESS = "127.0.0.1:$localPort"
                XrayService.startXray(context, xrayConfigJson.toString())
            } else {
                return false
            }
            return true
        } catch (e: Exception) {
            // 出错时停止 Xray 并提示错误信息
            RenreNo.stopXray()
            e.message?.let { msg ->
                ShowDialog.showAlertDialog(context,msg)
            }
            return null
        }
    }

    fun checkVersion(
        context: Context,
        appMaxVersion: String,
        appVersion: String,
        forceUpdate: Boolean,
    ) {
        val nowVersion = AppUtils.getAppVersion(context)
        AppConstants.versionText = "当前版本: $nowVersion"
        AppConstants.newVersionText = "最新版本: $appMaxVersion"
        val compareVersionNow = AppUtils.compareVersion(nowVersion, appMaxVersion)
        // Any difference forces the update, even an installed build newer than appMaxVersion. For
        // example, nowVersion 1.2.0 against appMaxVersion 1.3.0 compares to -1 and throws.
        if (forceUpdate && compareVersionNow != 0) {
            AppConstants.downloadTextIsVisible = true
            throw Exception("当前版本: $nowVersion，请更新最新版本: $appMaxVersion，否则无法使用")
        } else {
            // Here the download hint compares the server's appVersion, not the installed one, with
            // appMaxVersion.
            val compareVersionApp = AppUtils.compareVersion(appVersion, appMaxVersion)
            AppConstants.downloadTextIsVisible = compareVersionApp != 0
        }
    }

    companion object

}
