/*
 * Starts the Xray core through RenreNo, picks its local port, and points WebView traffic at the
 * resulting proxy. startXray writes the config to config.json in filesDir and passes an encoded
 * request built from that file to RenreNo.runXray. getEnableLocalPort asks RenreNo for one free
 * port. setWebViewProxy uses the address that ValidatePackageService stores in
 * AppConstants.PROXY_ADDRESS.
 */
package com.fendara.pac.service.xray

import android.content.Context
import android.util.Base64
import android.util.Log

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import com.fendara.pac.model.constants.AppConstants
import com.fendara.pac.utils.XrayUtils

import java.io.File
import java.nio.charset.StandardCharsets

import renreNo.RenreNo

import org.json.JSONObject

object XrayService{
    fun startXray(context: Context, config: String ) {
        val configFile = File(context.filesDir, "config.json")
        XrayUtils.writeConfigToFile(configFile, JSONObject(config))
        val xrayConfigBase64: String =
            XrayUtils.encode(XrayUtils.getRequest(configFile).toString())

        // RenreNo returns its result Base64-encoded; it is decoded only for logging and not
        // checked for success.
        val decodedResult = String(Base64.decode(RenreNo.runXray(xrayConfigBase64), Base64.DEFAULT), StandardCharsets.UTF_8)
        Log.i("XrayService", "Xray 启动结果: $decodedResult")
    }

    /**
     * Falls back to 10808 when RenreNo returns nothing, reports no success, returns an empty port
     * list, or its answer cannot be parsed.
     */
    fun getEnableLocalPort(): Int {
        val freePortsBase64 = RenreNo.getFreePorts(1L)
        if (freePortsBase64.isNullOrEmpty()) {
            return 10808
        }

        try{
            val decoded = XrayUtils.decode(freePortsBase64)
            val json = JSONObject(decoded)

            if (!json.optBoolean("success")) {
                return 10808
            }
            // Expects a data object holding a ports array; a missing key throws and falls back to
            // 10808 through the catch below.
            val data = json.getJSONObject("data")
            val ports = data.getJSONArray("ports")
            // A non-numeric first entry also yields 10808.
            return ports.optInt(0, 10808)
        }catch (e: Exception){
            return 10808
        }
    }

    fun setWebViewProxy() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // Traffic goes to the proxy first, with a direct connection as the next rule.
            val proxyConfig = ProxyConfig.Builder()
                .addProxyRule(AppConstants.PROXY_ADDRESS)
                .addDirect()
                .build()
            // The first lambda acts as the executor for the completion callback, so the log is
            // written when the override is applied; the listener itself is empty.
            ProxyController.getInstance().setProxyOverride(proxyConfig,
                { runnable -> Log.i("XrayService", "WebView 代理设置成功") },
                { })
        } else {
            Log.i("XrayService", "WebView 不支持代理设置")
        }
    }
}
