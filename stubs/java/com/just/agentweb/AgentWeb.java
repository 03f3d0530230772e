/*
 * Stand-in for AgentWeb (com.just.agentweb), which no registry here serves: a plain
 * android.webkit.WebView put into the given parent, with only the members that the app calls.
 */
package com.just.agentweb;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class AgentWeb {
    private final WebView webView;
    private final IAgentWebSettings agentWebSettings;

    private AgentWeb(WebView webView, IAgentWebSettings agentWebSettings) {
        this.webView = webView;
        this.agentWebSettings = agentWebSettings;
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public IAgentWebSettings getAgentWebSettings() {
        return agentWebSettings;
    }

    public UrlLoader getUrlLoader() {
        return new UrlLoader();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    /** Goes back in the WebView's history; false when there is no page to go back to. */
    public boolean back() {
        if (!webView.canGoBack()) {
            return false;
        }
        webView.goBack();
        return true;
    }

    public AgentWeb clearWebCache() {
        webView.clearCache(true);
        return this;
    }

    public void destroy() {
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
        webView.destroy();
    }

    public final class UrlLoader {
        public void loadUrl(String url) {
            webView.loadUrl(url);
        }

        public void reload() {
            webView.reload();
        }
    }

    public final class WebLifeCycle {
        public void onResume() {
            webView.onResume();
        }

        public void onPause() {
            webView.onPause();
        }
    }

    public static final class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private int index;
        private ViewGroup.LayoutParams layoutParams;
        private IAgentWebSettings agentWebSettings;
        private WebViewClient webViewClient;
        private WebChromeClient webChromeClient;
        private WebView webView;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = layoutParams;
            return this;
        }

        /** The stand-in draws no progress indicator. */
        public Builder useDefaultIndicator(int color, int height) {
            return this;
        }

        public Builder setAgentWebWebSettings(IAgentWebSettings agentWebSettings) {
            this.agentWebSettings = agentWebSettings;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        /** The stand-in lets the WebView client decide on links to other apps. */
        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        /** The stand-in shows no dialogs of its own. */
        public Builder setAgentWebUIController(AgentWebUIControllerImplBase controller) {
            return this;
        }

        /**
         * Links with unknown schemes are left to the WebView client here, while the library's
         * option stops them from loading.
         */
        public Builder interceptUnkownUrl() {
            return this;
        }

        public Builder createAgentWeb() {
            webView = new WebView(activity);
            parent.addView(webView, index, layoutParams);
            // A settings object must have been set before this call, or it throws here; the
            // library puts in its own default settings when none is given.
            agentWebSettings.toSetting(webView);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(webChromeClient);
            return this;
        }

        public Builder ready() {
            return this;
        }

        public AgentWeb go(String url) {
            webView.loadUrl(url);
            return new AgentWeb(webView, agentWebSettings);
        }
    }
}
