/*
 * Supplies AgentWeb with its settings hook and UI controller, then turns on JavaScript and DOM
 * storage. The hook stores the WebView's settings when AgentWeb calls toSetting. setting reads
 * them back through agentWeb.agentWebSettings, so it must run after AgentWeb has created the view.
 */
package com.fendara.pac.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebSettings
import android.webkit.WebView
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebUIControllerImplBase
import com.just.agentweb.IAgentWebSettings

class WebViewSettings {
    /**
     * AgentWeb 创建 WebView 时绑定其设置
     */
    fun iAgentWebSettings(activity: Activity): IAgentWebSettings = object : IAgentWebSettings {
        // Calling getWebSettings before toSetting throws UninitializedPropertyAccessException.
        private lateinit var webSettings: WebSettings

        override fun toSetting(webView: WebView): IAgentWebSettings {
            webSettings = webView.settings
            return this
        }

        override fun getWebSettings(): WebSettings = webSettings
    }

    fun getAgentWebUiController(): AgentWebUIControllerImplBase = AgentWebUIControllerImplBase()

    /**
     * 网页需要的设置：开启 JavaScript 和 DOM 存储
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setting(agentWeb: AgentWeb, activity: Activity) {
        val webSettings = agentWeb.agentWebSettings.webSettings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
    }
}
