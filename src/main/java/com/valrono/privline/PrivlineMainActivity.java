/*
 * Hosts the app's main WebView and connects it to the Android platform and to per-meeting chat
 * bridges. The static WebBridge, created in the constructor, holds a list of MeetingChatBridge
 * objects whose index i is paired with the i-th child view of the main WebView; the lookup helpers
 * rely on that pairing, and several callbacks stop with a warning when the two counts differ.
 * onCreate installs the crash handler, asks for permissions and a battery exemption, registers the
 * JavaScript interfaces, loads the server page and stores any share or notification intent in the
 * bridge's pending fields. Later intents, lifecycle events, picture-in-picture changes, back
 * presses and file-chooser results are forwarded to the page or to the matching meeting.
 */
package com.valrono.privline;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.meeting.CrashHandler;
import app.meeting.DownloadHandler;
import app.meeting.MeetingChatBridge;
import app.meeting.MeetingWebClient;
import notification.NotificationHelper;
import app.meeting.SecureStore;
import app.meeting.WebBridge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class PrivlineMainActivity extends AppCompatActivity {
    /**
     * Static, and replaced each time an activity instance is constructed, so the static helpers
     * and every instance use the bridge of the most recently created activity.
     */
    public static WebBridge bridge;
    /**
     * Ringtone player for an incoming call; the accept and reject actions stop it, release it and
     * set it to null, and only log a warning when it is already null.
     */
    public static MediaPlayer incomingBell;
    public MeetingWebClient webClient;
    public NotificationHelper notificationHelper;
    /**
     * Set by the page through setDownloadFilename; downloadBase64FromBlobData writes the decoded
     * bytes under this name, so the page must set it before sending the data.
     */
    public String downloadFilename = null;

    /**
     * Passed to requestPermissions in onCreate and compared in onRequestPermissionsResult, so
     * results of other requests are ignored there.
     */
    public final int permissionRequestCode = 100;
    public int pendingRequestCode = 0;
    public int lastRequestCode = -1;

    /**
     * Added to the root view's tree observer in onResume and removed in onPause, so it only
     * receives layout changes while the activity is in the foreground.
     */
    public final KeyboardLayoutListener layoutWatcher = new KeyboardLayoutListener(4, this);

    public PrivlineMainActivity() {
        bridge = new WebBridge(this);
    }

    /**
     * Collects the direct children of the given WebView in child order and casts each one to
     * WebView; index i of this list is paired with index i of bridge.webViews by the lookups
     * below.
     */
    public static ArrayList webViewList(WebView webView) {
        ArrayList<WebView> webViews = new ArrayList<WebView>();
        for (int i=0; i<webView.getChildCount(); i++) {
            webViews.add((WebView)webView.getChildAt(i));
        }
        return webViews;
    }

    /**
     * Casts each entry of bridge.webViews to MeetingChatBridge and keeps the order, so the result
     * lines up index for index with webViewList.
     */
    public static ArrayList meetingList(WebBridge bridge) {
        ArrayList<MeetingChatBridge> meetings = new ArrayList<MeetingChatBridge>();
        for (int i=0; i<bridge.webViews.size(); i++) {
            meetings.add((MeetingChatBridge) bridge.webViews.get(i));
        }
        return meetings;
    }

    /**
     * Searches the meetings in order and returns the child WebView at the index of the first
     * meetingId equal to meetingNumber, or null when none matches. Unlike findAndroidMeeting it
     * does not compare the two counts first.
     */
    public static WebView findWebView(WebView webView, WebBridge bridge, String meetingNumber) {
        for (int i = 0; i < bridge.webViews.size(); i++) {
            if (((MeetingChatBridge) bridge.webViews.get(i)).meetingId.equals(meetingNumber)) {
                return (WebView) webView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Linear search that returns the first bridge whose meetingId equals meetingNumber, or null
     * when no meeting matches.
     */
    public static MeetingChatBridge findMeeting(WebBridge bridge, String meetingNumber) {
        for (int i=0; i<bridge.webViews.size(); i++) {
            MeetingChatBridge m = (MeetingChatBridge) bridge.webViews.get(i);
            if (m.meetingId.equals(meetingNumber)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Reverse lookup: finds the index of the given WebView among the main view's children by
     * identity (==) and returns the meeting at the same index. When the counts differ, it logs,
     * appends to the log file and shows a toast, then returns null without searching.
     */
    public static MeetingChatBridge findAndroidMeeting(PrivlineMainActivity main, WebView webView) {
        ArrayList<WebView> webViews = webViewList(main.webClient.webView);
        ArrayList<MeetingChatBridge> meetings = meetingList(main.bridge);
        if (webViews.size() != meetings.size()) {
            String msg = "unequal sizes of webviews (" + webViews.size() + ") and meetings (" + meetings.size() + ")";
            Log.w("PrivlineMainActivity:findAndroidMeeting", msg);
            appendLog("PrivlineMainActivity:findAndroidMeeting: "+msg);
            Toast.makeText(main, "PrivlineMainActivity:findAndroidMeeting: "+msg, Toast.LENGTH_LONG).show();
        } else {
            for (int i=0; i<main.bridge.webViews.size(); i++) {
                MeetingChatBridge m = (MeetingChatBridge) main.bridge.webViews.get(i);
                WebView w = webViews.get(i);
                if (w == webView) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Appends one line to privline.txt in the public Documents folder. The line is the timestamp
     * in the pattern yyyy-MM-dd HH:mm:ss.SSS, a space, then the text. The file is created when
     * missing, and every call opens, writes and closes its own appending writer. I/O failures are
     * only printed and never reach the caller.
     */
    public static void appendLog(String logtext)
    {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File logfile = new File(root, "privline.txt");

        if (!logfile.exists())
            try {
                logfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        try
        {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String formattedDate = df.format(new Date());
            BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, true));
            buf.append(formattedDate+" "+logtext);
            buf.newLine();
            buf.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposed to page scripts through the "AndroidMain" interface registered in onCreate, and used
     * to name the next blob download.
     */
    @JavascriptInterface
    public void setDownloadFilename(String filename) {
        this.downloadFilename = filename;
    }

    /**
     * Copies the stored server URL and activation key into PrivlineCheckDomain's static pending
     * fields and sets forceEntry. It then starts that activity and finishes this one, so the main
     * WebView and its meetings are closed.
     */
    @JavascriptInterface
    public void changePrivlineServer() {
        PrivlineCheckDomain.forceEntry = true;
        PrivlineCheckDomain.pendingServerUrl = SecureStore.readSecret("serverurl");
        PrivlineCheckDomain.pendingActivationKey = SecureStore.readSecret("activationkey");
        Intent intent = new Intent(this, PrivlineCheckDomain.class);
        startActivity(intent);
        finish();
    }

    @JavascriptInterface
    public void downloadBase64FromBlobData(String blobData) throws IOException {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloadDir+"/"+downloadFilename);
        if (!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
            throw new IOException("download filename outside of download folder: " + downloadFilename);
        }
        // Removes a leading data-URL header up to the first ";base64," (the match is non-greedy).
        // For example, "data:application/pdf;base64,QUJD" leaves "QUJD". A string without the
        // header is decoded unchanged, and characters that are not Base64 make the decoder throw
        // IllegalArgumentException.
        String base64EncodedString = blobData.replaceFirst("^data:.*?;base64,", "");
        byte[] data = Base64.getDecoder().decode(base64EncodedString);
        // The false argument truncates and overwrites an existing file of the same name instead of
        // appending to it.
        FileOutputStream stream = new FileOutputStream(file, false);
        stream.write(data);
        stream.flush();
        stream.close();
        // The toast shows the full path that was written, built the same way as the target file.
        if (file.exists())
            Toast.makeText(this, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+downloadFilename, Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks the meeting's bridge as not loaded (when it is known), then dispatches on the action
     * text. openMeeting clears that meeting's notifications and opens it through clickMeeting2.
     * acceptCall and rejectCall also stop the ringtone and report the choice to the page. Any
     * other action is only logged.
     */
    public final void handleNotificationAction(String action, String meetingNumber, String username, String sendername, int notificationID) {
        MeetingChatBridge chatBridge = findMeeting(bridge, meetingNumber);
        if (chatBridge != null) {
            chatBridge.loaded = false;
        }

        if (action.equals("openMeeting")) {
            Log.i("PrivlineMainActivity", "clicked on notification -> open related meeting");
            NotificationManager nm = getSystemService(NotificationManager.class);
            StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
            // A meeting's notifications carry either its number or "g" plus its number as tag. For
            // meeting 42, notifications tagged "g42" or "42" are cancelled whatever their ids.
            for (int j = 0; j < activeNotifications.length; j++) {
                if (activeNotifications[j].getTag() != null) {
                    if (activeNotifications[j].getTag().equals("g" + meetingNumber)) {
                        nm.cancel("g" + meetingNumber, activeNotifications[j].getId());
                    } else if (activeNotifications[j].getTag().equals(meetingNumber)) {
                        nm.cancel(meetingNumber, activeNotifications[j].getId());
                    }
                }
            }
            bridge.clickMeeting2(meetingNumber, username);
            return;
        }
        if (action.equals("acceptCall")) {
            Log.i("PrivlineMainActivity", "clicked on accept call of " + sendername);
            NotificationManager nm = getSystemService(NotificationManager.class);
            StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
            for (int j = 0; j < activeNotifications.length; j++) {
                if (activeNotifications[j].getTag() != null) {
                    if (activeNotifications[j].getTag().equals("g" + meetingNumber)) {
                        nm.cancel("g" + meetingNumber, activeNotifications[j].getId());
                    } else if (activeNotifications[j].getTag().equals(meetingNumber)) {
                        nm.cancel(meetingNumber, activeNotifications[j].getId());
                    }
                }
            }

            // Stopping and releasing the player before setting it to null lets the static field
            // show whether a ringtone is still playing.
            if (incomingBell != null) {
                Log.i("PrivlineMainActivity", "stopIncomingBell");
                incomingBell.stop();
                incomingBell.release();
                incomingBell = null;
            } else {
                Log.w("PrivlineMainActivity", "stopIncomingBell does not exist");
            }

            // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal.
            // Meeting 42 and sender a"b give clickAcceptCall("42", "a\"b");. The call is skipped
            // when either value is null.
            if (meetingNumber != null && sendername != null) {
                bridge.callJavascript("clickAcceptCall(" + JSONObject.quote(meetingNumber) + ", " + JSONObject.quote(sendername) + ");");
            }
            return;
        }
        if (action.equals("rejectCall")) {
            Log.i("PrivlineMainActivity", "clicked on reject call of " + sendername);
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Unlike accept, reject cancels only the single notification with the meeting number
            // as tag and the id passed in, and does not scan the active notifications.
            nm.cancel(meetingNumber, notificationID);

            if (incomingBell != null) {
                Log.i("PrivlineMainActivity", "stopIncomingBell");
                incomingBell.stop();
                incomingBell.release();
                incomingBell = null;
            } else {
                Log.w("PrivlineMainActivity", "stopIncomingBell does not exist");
            }

            if (meetingNumber != null && sendername != null) {
                bridge.callJavascript("clickRejectCall(" + JSONObject.quote(meetingNumber) + ", " + JSONObject.quote(sendername) + ");");
            }
            return;
        }
        Log.e("PrivlineMainActivity", "unknown action");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs a new CrashHandler only when the default handler is not already one, so
        // recreating the activity does not wrap handlers again. The handler's context is always
        // moved to this activity.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(currentHandler instanceof CrashHandler)) Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        CrashHandler.applicationContext = this;
        Log.d("PrivlineUncaughtExceptionHandler", "setApplicationContext");

        Log.i("PrivlineMainActivity", "onCreate");
        setContentView(R.layout.activity_main);

        getSupportActionBar().hide();

        // Our app will only show in PiP mode if hasSystemFeature returns true.
        pipSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        if (!pipSupported) {
            Log.w("PrivlineMainActivity", "PiP not supported!");
        }

        // The system dialog for the battery-optimization exemption is started on every onCreate
        // for as long as the package is not exempt.
        final Intent pIntent = new Intent();
        final String packageName = this.getPackageName();
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (null != powerManager
                && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            pIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            pIntent.setData(Uri.parse("package:" + packageName));
            startActivity(pIntent);
        }

        // check if all permissions are there
        List<String> permissionsList = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(android.Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.MODIFY_AUDIO_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        // Permissions are requested only when at least one of the four is missing.
        String[] permissions = new String[permissionsList.size()];
        permissionsList.toArray(permissions);
        if (permissions.length > 0) {
            int inlength = permissions.length;
            int outlength = 0;

            HashSet<Integer> skipCheck = new HashSet<>();
            for (int i = 0; i<inlength; i++) {
                if (TextUtils.isEmpty(permissions[i])) {
                    throw new IllegalArgumentException("Permission request for permissions "
                            + Arrays.toString(permissions)
                            + " must not contain null or empty values");
                }
                // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so its
                // index is marked to be left out of the request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(
                        permissions[i],
                        android.Manifest.permission.POST_NOTIFICATIONS)) {
                    skipCheck.add(i);
                }
            }

            // With CAMERA and POST_NOTIFICATIONS missing on API 31, inlength is 2 and outlength is
            // 1, so output is [CAMERA]. If POST_NOTIFICATIONS is the only entry, outlength equals
            // inlength and no request is made. If nothing is marked, the original array is
            // requested as it is.
            outlength = skipCheck.size();
            String[] output = outlength > 0 ? new String[inlength - outlength] : permissions;
            if (outlength > 0) {
                if (outlength != inlength) {
                    int currentIndex = 0;
                    for (int i = 0; i<inlength; i++) {
                        if (!skipCheck.contains(i)) {
                            output[currentIndex] = permissions[i];
                            currentIndex++;
                        }
                    }
                    requestPermissions(
                            output,
                            permissionRequestCode
                    );
                }
            } else {
                requestPermissions(
                        permissions,
                        permissionRequestCode
                );
            }
        }

        // open a new webview
        WebView webView = findViewById(R.id.webview);
        // The notification helper and the client are created before the interfaces are added,
        // because configureWebView receives both.
        notificationHelper = new NotificationHelper(this);
        webClient = new MeetingWebClient(this, webView, null);
        webClient.webView = webView;

        // add javascript interfaces
        webView.addJavascriptInterface(PrivlineMainActivity.this, "AndroidMain");
        // The same view exposes this activity as "AndroidMain" (setDownloadFilename,
        // changePrivlineServer, downloadBase64FromBlobData) and the bridge as "AndroidUser".
        webClient.webView.addJavascriptInterface(bridge, "AndroidUser");
        WebBridge.configureWebView(webClient.webView, notificationHelper, webClient);

        // enable download listener
        webClient.webView.setDownloadListener(new DownloadHandler(this));

        // load url
        webClient.webView.loadUrl(PrivlineCheckDomain.serverUrl+"/?key="+PrivlineCheckDomain.activationKey);
        Log.i("PrivlineMainActivity", "loadUrl:"+PrivlineCheckDomain.serverUrl+"/activation?key="+PrivlineCheckDomain.activationKey);

        Intent intent = getIntent();
        // The saved state is handed to the bridge; this activity stores the meeting ids and
        // visibilities in it in onSaveInstanceState.
        bridge.savedState = savedInstanceState;
        String action = intent.getAction();
        String type = intent.getType();
        String meetingNumber = intent.getStringExtra("meetingnumber");
        String username = intent.getStringExtra("username");
        String sendername = intent.getStringExtra("sendername");
        String notificationAction = intent.getStringExtra("action");
        int notificationID = intent.getIntExtra("notificationID", 0);

        Log.i("PrivlineMainActivity", "onCreate:intent:" + intent);

        // A share intent needs both an action and a MIME type. ACTION_MAIN from the launcher is
        // ignored, and ACTION_SEND is kept in pendingIntent because no meeting is open yet.
        if (action != null && type != null) { // sharedintent was received

            if (action.equals(Intent.ACTION_MAIN)) {
                // this came when you clicked the icon
            } else if (action.equals(Intent.ACTION_SEND)) {
                // keep the shared content until a meeting is opened
                bridge.pendingIntent = intent;
                Toast.makeText(this, "open a meeting to paste the share content", Toast.LENGTH_SHORT).show();
            }
        } else if (meetingNumber != null && username != null) { // action was clicked on a notification
            // Notification extras are only stored in the bridge's pending fields here; unlike
            // onNewIntent, handleNotificationAction is not called from onCreate.
            bridge.pendingMeetingId = meetingNumber;
            bridge.pendingUsername = username;
            bridge.pendingDisplayName = sendername;
            bridge.pendingAction = notificationAction;
            bridge.pendingNotificationId = notificationID;
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.i("PrivlineMainActivity", "onNewIntent: "+intent.toString());

        String action = intent.getAction();
        String type = intent.getType();
        String meetingNumber = intent.getStringExtra("meetingnumber");
        String username = intent.getStringExtra("username");
        String sendername = intent.getStringExtra("sendername");
        String notificationAction = intent.getStringExtra("action");
        int notificationID = intent.getIntExtra("notificationID", 0);

        // A share intent goes to the first meeting whose meetingId is set and whose WebView is
        // VISIBLE. When the counts differ, the method returns without keeping the intent.
        if (action != null && type != null) { // sharedintent was received
            ArrayList<MeetingChatBridge> meetings = meetingList(bridge);
            ArrayList<WebView> webViews = webViewList(webClient.webView);

            if (meetings.size() != webViews.size()) {
                String msg = "unequal sizes of webviews (" + webViews.size() + ") and meetings (" + meetings.size() + ")";
                Log.w("PrivlineMainActivity:onNewIntent", msg);
                appendLog("PrivlineMainActivity:onNewIntent: "+msg);
                Toast.makeText(this, "PrivlineMainActivity:onNewIntent: "+msg, Toast.LENGTH_LONG).show();
                return;
            } else {
                for (int i=0; i<meetings.size(); i++) {
                    if (meetings.get(i).meetingId != null) {
                        if (webViews.get(i).getVisibility() == View.VISIBLE) {
                            bridge.handleShareIntent(intent, meetings.get(i).meetingId);
                            return;
                        }
                    }
                }
            }

            // no visible meeting: keep the shared content until a meeting is opened
            bridge.pendingIntent = intent;
            Toast.makeText(this, "open a meeting to paste the share content", Toast.LENGTH_SHORT).show();
        } else if (meetingNumber != null && username != null) {
            // action was clicked on a notification
            handleNotificationAction(notificationAction, meetingNumber, username, sendername, notificationID);
            bridge.changeAppFocus("true");
            return;
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(
            boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        // tell the current meeting whether PiP mode is on
        final String script = isInPictureInPictureMode ? "mI.switchPipMode(true);" : "mI.switchPipMode(false);";

        // find the webview of the current meeting
        WebView webView = findWebView(webClient.webView, bridge, bridge.currentMeeting);
        if (webView != null)
            webView.evaluateJavascript(script, null);
    }

    @Override
    public final void onBackPressed() {
        Log.i("PrivlineMainActivity", "onBackPressed");
        // While any meeting is open, every meeting page is asked to close and the back press is
        // consumed. The default back handling runs only when no meetings are open.
        if (bridge.webViews.size() > 0) {
            for (int i=0; i<bridge.webViews.size(); i++) {
                ((MeetingChatBridge) bridge.webViews.get(i)).runScript("mI.closeMeeting();", null);
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Only logs; the meeting data written in onSaveInstanceState is picked up through
        // bridge.savedState in onCreate.
        Log.i("PrivlineMainActivity", "onRestoreInstanceState");
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Log.i("PrivlineMainActivity", "onSaveInstanceState");

        ArrayList<WebView> webViews = webViewList(webClient.webView);
        ArrayList<MeetingChatBridge> meetings = meetingList(bridge);

        // Writes the meeting count and, for each index with a meetingId, the id and the visibility
        // constant as text (VISIBLE is "0", GONE is "8"). Indices without an id are skipped, so
        // openedMeetings=3 may come with only the keys meeting0 and meeting2.
        if (webViews.size() != meetings.size()) {
            String msg = "unequal sizes of webviews (" + webViews.size() + ") and meetings (" + meetings.size() + ")";
            Log.w("PrivlineMainActivity:onSaveInstanceState", msg);
            appendLog("PrivlineMainActivity:onSaveInstanceState: "+msg);
            Toast.makeText(this, "PrivlineMainActivity:onSaveInstanceState: "+msg, Toast.LENGTH_LONG).show();
        } else {
            bundle.putInt("openedMeetings", meetings.size());
            for (int i=0; i<meetings.size(); i++) {
                if (meetings.get(i).meetingId != null) {
                    bundle.putString("meeting" + i, meetings.get(i).meetingId);
                    bundle.putString("meetingVisibility" + i, String.valueOf(webViews.get(i).getVisibility()));
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.i("PrivlineMainActivity", "onResume");

        // Focus is sent as the string "true" here and "false" in onPause, so the page knows
        // whether the app is in the foreground.
        bridge.changeAppFocus("true");

        WebView webView = findViewById(R.id.webview);
        // The listener is attached to the root view's observer; onPause removes the same instance
        // from the same observer, so the two calls stay paired.
        ViewTreeObserver vto = webView.getRootView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(layoutWatcher);
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.i("PrivlineMainActivity", "onPause");

        bridge.changeAppFocus("false");

        WebView webView = findViewById(R.id.webview);
        ViewTreeObserver vto = webView.getRootView().getViewTreeObserver();
        vto.removeOnGlobalLayoutListener(layoutWatcher);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i("PrivlineMainActivity", "onDestroy");

        // onDestroy runs on the main thread, so runOnUiThread runs this task immediately instead
        // of queuing it.
        runOnUiThread(new MainThreadTask(9, this));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)  {
        Log.i("PrivlineMainActivity", "onKeyDown");

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check requestCode of each webview with a webchromeclient
        boolean isValidRequest = false;
        MeetingWebClient chromeClient = webClient;

        // The main client's request code is checked first, then each child WebView's chrome
        // client, cast to MeetingWebClient; the first match supplies the callback that receives
        // the result.
        if (requestCode == chromeClient.requestCode) {
            isValidRequest = true;
        } else {
            ArrayList<WebView> webViews = webViewList(webClient.webView);
            for (int i = 0; i < webViews.size(); i++) {
                MeetingWebClient webChromeClient = (MeetingWebClient) webViews.get(i).getWebChromeClient();
                if (requestCode == webChromeClient.requestCode) {
                    chromeClient = webChromeClient;
                    isValidRequest = true;
                    break;
                }
            }
        }

        if (!isValidRequest) {
            return;
        }

        // A request whose callback was already answered and set to null is ignored.
        if (chromeClient.filePathCallback == null) {
            return;
        }

        String result = null;
        // A cancelled chooser without data gives an empty string, so the callback still gets a
        // one-element array containing Uri.parse(""). OK with data gives the chosen Uri. Every
        // other combination returns and leaves the callback unanswered.
        if ( data == null && resultCode == Activity.RESULT_CANCELED) {
            result = "";
        } else if ( data != null && resultCode == Activity.RESULT_OK) {
            result = data.getDataString();
            // a chooser of a meeting webview: remember the chosen file in that meeting
            if (webClient.webView != chromeClient.webView) {
                MeetingChatBridge currentAndroidMeeting = findAndroidMeeting(this, chromeClient.webView);
                if (currentAndroidMeeting != null) {
                    currentAndroidMeeting.importUri = data.getData();
                }
            }
        } else {
            return;
        }

        Uri[] results = null;
        if( result != null) {
            results = new Uri[]{Uri.parse(result)};
        }
        // The callback is answered once and then cleared, which is what the null check above
        // depends on.
        chromeClient.filePathCallback.onReceiveValue(results);
        chromeClient.filePathCallback = null;
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.i("PrivlineMainActivity", "onUserLeaveHint");
        // enter PiP only if supported and the current meeting has peer connections or audio/video on
        if (pipSupported) {
            // find active MeetingChatBridge
            MeetingChatBridge meetingBridge = findMeeting(bridge, bridge.currentMeeting);
            // Picture-in-picture is entered only when the current meeting has at least one peer
            // connection or has audio or video on. The 2:3 ratio gives a portrait window.
            if (meetingBridge != null && (meetingBridge.noPeerConnections > 0 || meetingBridge.audioOn || meetingBridge.videoOn)) {
                enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(2, 3)).build());
            }
        }
    }

    /**
     * Set once in onCreate from the package manager's picture-in-picture feature flag and read in
     * onUserLeaveHint.
     */
    public boolean pipSupported;

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // only handle our own permission request
        if (requestCode == permissionRequestCode) {

            boolean denied = false;
            // Shows one toast for each denied permission, or a single "All permissions GRANTED"
            // toast when no result is a denial.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                    Toast.makeText(this, "Permission DENIED for " + permissions[i], Toast.LENGTH_SHORT).show();
                }
            }
            if (!denied) {
                Toast.makeText(this, "All permissions GRANTED", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
