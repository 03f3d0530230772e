/*
 * AgentWeb's chrome client, with nothing overridden.
 */
package com.fendara.pac.webview

import com.just.agentweb.WebChromeClient

class CustomWebChromeClient : WebChromeClient()
