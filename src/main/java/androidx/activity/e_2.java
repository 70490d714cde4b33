package androidx.activity;

// SKELETON (lead): mode 9 (the activity's onDestroy task) is the main-screen helper's, mode 10
// (PageFinishedClient) the push-service helper's.
public final class e_2 implements Runnable {
    public final int mode;
    public final Object target;

    public e_2(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        if (mode == 9) {
            // The activity is destroyed: release the meeting WebViews and the main WebView.
            android.webkit.WebView mainView =
                    ((com.valrono.privline.PrivlineMainActivity) target).webClient.webView;
            for (int i = 0; i < mainView.getChildCount(); i++) {
                ((android.webkit.WebView) mainView.getChildAt(i)).destroy();
            }
            mainView.removeAllViews();
            ((android.view.ViewGroup) mainView.getParent()).removeView(mainView);
            mainView.destroy();
        }
        if (mode == 10) {
            // The service's page (<url>/appfgs) has loaded: ask it to load the user's private
            // key. It answers through AndroidEncryption.onLoadedPrivateKey.
            com.valrono.privline.ServerSentEventService service =
                    ((app.meeting.PageFinishedClient) target).service;
            service.webView.evaluateJavascript("loadPrivateKey("
                    + org.json.JSONObject.quote(service.username) + ");", null);
        }
    }
}
