/*
 * AgentWeb's web view client, with nothing overridden.
 */
package com.fendara.pac.webview

import com.just.agentweb.WebViewClient

class CustomWebViewClient : WebViewClient()
