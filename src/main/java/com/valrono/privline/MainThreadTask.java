/*
 * One Runnable class for two UI-thread jobs, chosen by mode and applied to target. Mode 9 tears
 * down the main WebView and its meeting children, and mode 10 asks the push service's page to load
 * the user's private key. Any other mode does nothing.
 */
package com.valrono.privline;

import android.view.ViewGroup;
import android.webkit.WebView;

import app.meeting.PageFinishedClient;

import org.json.JSONObject;

/**
 * Tasks posted to the main thread. Mode 9: the activity's onDestroy task. Mode 10: the step after
 * the push service's page has loaded (PageFinishedClient).
 */
public final class MainThreadTask implements Runnable {
    public final int mode;
    public final Object target;

    public MainThreadTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        if (mode == 9) {
            // The activity is destroyed: release the meeting WebViews and the main WebView.
            WebView mainView = ((PrivlineMainActivity) target).webClient.webView;
            // Each child is destroyed before it is detached, and the cast assumes every child is a
            // WebView.
            for (int i = 0; i < mainView.getChildCount(); i++) {
                ((WebView) mainView.getChildAt(i)).destroy();
            }
            // All children are detached, and the main WebView is then removed from its parent
            // before its own destroy.
            mainView.removeAllViews();
            ((ViewGroup) mainView.getParent()).removeView(mainView);
            mainView.destroy();
        }
        if (mode == 10) {
            // The service's page (<url>/appfgs) has loaded: ask it to load the user's private
            // key. It answers through AndroidEncryption.onLoadedPrivateKey.
            ServerSentEventService service = ((PageFinishedClient) target).service;
            // JSONObject.quote turns the username into a quoted, escaped JavaScript string
            // literal.
            service.webView.evaluateJavascript("loadPrivateKey("
                    + JSONObject.quote(service.username) + ");", null);
        }
    }
}
