/*
 * Forwards the end of a page load to WebBridge.onMainPageLoaded, but only for the activity's main
 * WebView.
 */
package app.meeting;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebViewClient of the app's WebViews. When the main page has finished loading, the bridge
 * carries out what waited for it (WebBridge.onMainPageLoaded).
 */
public final class MainPageClient extends WebViewClient {
    public final WebBridge bridge;

    public MainPageClient(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Meeting WebViews get this same client class, so this identity check keeps their page
        // loads from starting the main-page work.
        if (webView == bridge.activity.webClient.webView) {
            bridge.onMainPageLoaded();
        }
    }
}
