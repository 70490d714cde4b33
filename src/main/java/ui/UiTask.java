/*
 * A Runnable that carries a WebView, a script and a result callback; when run, it evaluates the
 * script, and the callback, if given, receives the result as a JSON string.
 */
package ui;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.meeting.MeetingChatBridge;

/**
 * Mode 2: runs a script in a meeting's WebView on the UI thread (MeetingChatBridge.runScript);
 * the callback gets the script's result.
 */
public final class UiTask implements Runnable {
    /**
     * bridge and mode are kept, but run reads neither.
     */
    public final MeetingChatBridge bridge;
    public final WebView webView;
    public final String script;
    public final ValueCallback callback;
    public final int mode;

    public UiTask(MeetingChatBridge bridge, WebView webView, String script, ValueCallback callback, int mode) {
        this.bridge = bridge;
        this.webView = webView;
        this.script = script;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // evaluateJavascript has to be called on the WebView's thread; a null callback drops the
        // result.
        webView.evaluateJavascript(script, callback);
    }
}
