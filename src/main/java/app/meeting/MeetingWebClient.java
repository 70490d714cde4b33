/*
 * Chrome client for a WebView: it starts the platform file chooser and grants every resource the
 * page asks for. Each instance takes the next request code from the activity's lastRequestCode
 * counter, so chooser results can be matched to the right WebView.
 */
package app.meeting;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valrono.privline.PrivlineMainActivity;

/**
 * The WebChromeClient of each WebView. Its file chooser is started for a result with a request
 * code of its own; PrivlineMainActivity.onActivityResult hands the chosen file to
 * filePathCallback. The page's camera and microphone requests are granted.
 */
public final class MeetingWebClient extends WebChromeClient {
    public final PrivlineMainActivity activity;
    public WebView webView;
    public int requestCode;
    public ValueCallback<Uri[]> filePathCallback;

    public MeetingWebClient(PrivlineMainActivity activity, WebView webView, ValueCallback<Uri[]> filePathCallback) {
        this.activity = activity;
        this.webView = webView;
        this.filePathCallback = filePathCallback;
        // Pre-increment: with lastRequestCode at 3, this client gets 4 and the counter is left at
        // 4.
        this.requestCode = ++activity.lastRequestCode;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Kept so that the result can be delivered later. A second chooser opened before the
        // result arrives replaces the earlier callback.
        this.filePathCallback = filePathCallback;
        activity.startActivityForResult(fileChooserParams.createIntent(), requestCode);
        // Returning true tells the WebView that the chooser is being handled and that the callback
        // will be called.
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        // Grants exactly the resources that were requested, without asking the user.
        request.grant(request.getResources());
    }
}
