/*
 * A WebView client that, when a page finishes loading, posts a MainThreadTask with code 10 to the
 * main looper and then runs WebViewClient's own finish handling.
 */
package app.meeting;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrono.privline.MainThreadTask;
import com.valrono.privline.ServerSentEventService;

public final class PageFinishedClient extends WebViewClient {
    public final ServerSentEventService service;

    public PageFinishedClient(ServerSentEventService service) {
        this.service = service;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        new Handler(Looper.getMainLooper()).post(new MainThreadTask(10, this));
        super.onPageFinished(webView, url);
    }
}
