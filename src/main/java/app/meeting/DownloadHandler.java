/*
 * Turns a WebView download into a fetch made by the page. The injected script reads the URL as a
 * blob, converts it to a base64 data URL with FileReader and passes the result to the native
 * AndroidMain side.
 */
package app.meeting;

import android.webkit.DownloadListener;

import com.valrono.privline.PrivlineMainActivity;

/**
 * The download listener of the main WebView. The URL (a blob: URL) is read by the page and handed
 * to AndroidMain.downloadBase64FromBlobData, which saves it under the name from setDownloadFilename.
 */
public final class DownloadHandler implements DownloadListener {
    public final PrivlineMainActivity activity;

    public DownloadHandler(PrivlineMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The script always runs in the main WebView, where a blob URL created by that page can be
        // read. The user agent, content disposition, MIME type and length of the download are not
        // passed on.
        activity.webClient.webView.evaluateJavascript(
                "var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + url + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function() {" +
                "    var reader = new FileReader();" +
                "    reader.onloadend = function() { AndroidMain.downloadBase64FromBlobData(reader.result); };" +
                "    reader.readAsDataURL(xhr.response);" +
                "};" +
                "xhr.send();", null);
    }
}
