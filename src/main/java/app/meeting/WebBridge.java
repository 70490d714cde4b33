/*
 * Bridges the main page and the native app. The page calls the @JavascriptInterface methods to
 * open meetings and to report login or logout, and native code calls back into the page through
 * callJavascript. Each opened meeting gets a child WebView in the main WebView and a
 * MeetingChatBridge in webViews, so index i in webViews matches child i. State that arrives before
 * the main page is ready (savedState and the pending notification fields) is held in fields and
 * carried out in onMainPageLoaded.
 */
package app.meeting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valrono.privline.PrivlineCheckDomain;
import com.valrono.privline.PrivlineMainActivity;
import com.valrono.privline.ServerSentEventService;

import notification.NotificationHelper;
import prefs.PrefKey;

import java.util.ArrayList;

/**
 * The AndroidUser interface of the main page. Each opened meeting is a WebView child of the main
 * WebView; webViews holds their MeetingChatBridges in the same order as the children.
 */
public final class WebBridge {
    public final PrivlineMainActivity activity;
    /**
     * A raw list of MeetingChatBridge objects. Its order has to follow the main WebView's
     * children, because clickMeeting2 and onMainPageLoaded index both with the same i.
     */
    public final ArrayList webViews = new ArrayList();
    /**
     * The meeting id of the visible meeting, or null when no meeting is shown.
     */
    public String currentMeeting = null;
    public String userName = null;
    // a share kept until a meeting is loaded
    public Intent pendingIntent = null;
    // a notification tap that started the activity: meeting, user, sender, action, notification id
    public String pendingMeetingId = null;
    public String pendingUsername = null;
    public String pendingDisplayName = null;
    public String pendingAction = null;
    public int pendingNotificationId = 0;
    // the meetings listed by onSaveInstanceState, opened again once the main page is loaded
    public Bundle savedState = null;

    public WebBridge(PrivlineMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Every WebView, main or meeting, gets JavaScript, DOM storage and media playback without a
     * user gesture. The WebViewClient is always built around the static
     * PrivlineMainActivity.bridge, whichever WebView is being configured.
     */
    public static void configureWebView(WebView webView, NotificationHelper notificationHelper, WebChromeClient webChromeClient) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new MainPageClient(PrivlineMainActivity.bridge));
    }

    // Opens the meeting in a new child WebView, or shows it when already open (reloaded when not
    // loaded); hides the others.
    @JavascriptInterface
    public void clickMeeting2(String meetingNumber, String username) {
        // Page JavaScript calls this on a background thread, so all view work is posted to the UI
        // thread.
        activity.runOnUiThread(() -> {
            WebView mainView = activity.webClient.webView;
            MeetingChatBridge meeting = PrivlineMainActivity.findMeeting(this, meetingNumber);
            // For a new meeting, the bridge is added to webViews before its WebView is added as a
            // child, which keeps both at the same index.
            if (meeting == null) {
                WebView webView = new WebView(activity);
                configureWebView(webView, activity.notificationHelper, new MeetingWebClient(activity, webView, null));
                meeting = new MeetingChatBridge(activity, this, meetingNumber);
                webView.addJavascriptInterface(meeting, "AndroidMeeting");
                webViews.add(meeting);
                mainView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The username is encoded with Uri.encode, so spaces or an & in it cannot split
                // the query.
                webView.loadUrl(PrivlineCheckDomain.serverUrl + "/meeting?meetingnumber=" + meetingNumber + "&username=" + Uri.encode(username));
            } else if (!meeting.loaded) {
                // An open meeting whose page has not finished loading is reloaded rather than
                // created again.
                PrivlineMainActivity.findWebView(mainView, this, meetingNumber).reload();
            }
            // Shows only the chosen meeting's WebView and hides the others. This relies on child i
            // holding the bridge at webViews index i.
            for (int i = 0; i < webViews.size(); i++) {
                mainView.getChildAt(i).setVisibility(webViews.get(i) == meeting ? View.VISIBLE : View.GONE);
            }
            currentMeeting = meetingNumber;
        });
    }

    // runs a script in the main page
    public final void callJavascript(String script) {
        // Posted to the UI thread, so it can be called from any thread. The script's result is
        // ignored.
        activity.runOnUiThread(() -> activity.webClient.webView.evaluateJavascript(script, null));
    }

    public final void evaluateJs(String script) {
        callJavascript(script);
    }

    // Puts the shared text or file into the clipboard; the meeting's page pastes it through
    // MeetingChatBridge.pasteFromClipboard.
    public final void handleShareIntent(Intent intent, String meetingId) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Text takes precedence: when EXTRA_TEXT is present, EXTRA_STREAM is not read.
        ClipData.Item item = text != null ? new ClipData.Item(text) : new ClipData.Item((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's MIME type list holds only the intent's type, under the label "share".
        clipboard.setPrimaryClip(new ClipData("share", new String[]{intent.getType()}, item));
        // The meeting with meetingId has to be open in webViews before this is called.
        PrivlineMainActivity.findMeeting(this, meetingId).runScript("mI.pasteFromClipboard();", null);
    }

    // tells the main page and the meeting pages whether the app has the focus ("true"/"false")
    public final void changeAppFocus(String focus) {
        // focus is inserted without quotes, so the page reads it as a JavaScript boolean literal.
        callJavascript("changeAppFocus(" + focus + ");");
        for (int i = 0; i < webViews.size(); i++) {
            ((MeetingChatBridge) webViews.get(i)).runScript("mI.changeAppFocus(" + focus + ");", null);
        }
    }

    // Once the main page is loaded: the meetings of savedState are opened again with their
    // visibility, then a pending notification tap is carried out.
    public final void onMainPageLoaded() {
        if (savedState != null) {
            // Every reopened meeting uses the username saved by onUserLoggedIn; no username is
            // taken from savedState.
            String username = new PrefKey(9).getSavedUsername(activity);
            for (int i = 0; i < savedState.getInt("openedMeetings"); i++) {
                // This runs from onPageFinished on the UI thread, where runOnUiThread runs its
                // action at once. So the children exist before the visibility loop below.
                clickMeeting2(savedState.getString("meeting" + i), username);
            }
            // Reset so that, when no saved meeting was visible, no meeting counts as current.
            currentMeeting = null;
            for (int i = 0; i < webViews.size(); i++) {
                // Visibility was saved as text, for example "0" for View.VISIBLE or "8" for
                // View.GONE, and is restored index by index.
                int visibility = Integer.parseInt(savedState.getString("meetingVisibility" + i));
                activity.webClient.webView.getChildAt(i).setVisibility(visibility);
                if (visibility == View.VISIBLE) currentMeeting = ((MeetingChatBridge) webViews.get(i)).meetingId;
            }
            // Cleared so that a later load of the main page does not reopen the meetings a second
            // time.
            savedState = null;
        }
        // pendingMeetingId alone marks a pending tap. The other pending fields are used as they
        // are and are not cleared.
        if (pendingMeetingId != null) {
            activity.handleNotificationAction(pendingAction, pendingMeetingId, pendingUsername, pendingDisplayName, pendingNotificationId);
            pendingMeetingId = null;
        }
    }

    // The page tells its logged-in user: the push service starts for that user, who is saved for
    // the service's later restarts.
    @JavascriptInterface
    public void onUserLoggedIn(String username) {
        userName = username;
        // The same PrefKey(9) that onMainPageLoaded uses to read the saved username back.
        PrefKey prefKey = new PrefKey(9);
        activity.getSharedPreferences(prefKey.name, Context.MODE_PRIVATE).edit()
                .putString(prefKey.usernameKey, username).apply();
        Intent intent = new Intent(activity, ServerSentEventService.class);
        intent.setAction("Start");
        // The username is carried as the intent's data URI, together with the action "Start".
        intent.setData(Uri.parse(username));
        // Under the platform rule, startForegroundService requires the service to call
        // startForeground soon after it starts.
        activity.startForegroundService(intent);
    }

    // The page's logout stops the push service.
    @JavascriptInterface
    public void onUserLoggedOut() {
        Intent intent = new Intent(activity, ServerSentEventService.class);
        intent.setAction("Stop");
        // A plain startService delivers the "Stop" action to the service.
        activity.startService(intent);
    }
}
