/*
 * Runs as a foreground service that keeps a wake lock and a hidden WebView for decrypting pushes,
 * and turns server-sent events into call, missed-call and message notifications and a looping
 * ringtone. A Start intent, or a system restart with a saved username, sets serviceStarted, saves
 * the service state, loads the WebView page and starts two ServerSentEventTask workers; Stop goes
 * through stopForegroundService, which clears that state and closes the stream on another thread.
 * readEventStream parses the stream: a ":" line restarts a keepalive timer thread, and each push
 * is answered by retrying sendPushReceiveFeedback until the server accepts it or authorization
 * fails. The reader thread and the WebView's JavaScript meet through decryptedMessage and
 * messageLock. Static fields on NotificationHelper and PrivlineMainActivity connect the service to
 * the activity's page and its bell player.
 */
package com.valrono.privline;

import notification.NotificationHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import tasks.MessageRunnable;

import app.meeting.CrashHandler;
import app.meeting.MeetingChatBridge;
import app.meeting.PageFinishedClient;
import app.meeting.PeriodicLogTask;
import app.meeting.ServerSentEventTask;
import app.meeting.ToastTimeoutTask;

import prefs.PrefKey;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

// This class will launch Server-Sent Event Service
//  Build Notification, Start Service, and Keep it running

public class ServerSentEventService extends Service {
    // constants
    public final boolean autoStartEnabled = true;

    public boolean pendingRestart = false;

    // private variables
    /**
     * server information
     **/
    public String username = null;

    // public static variables
    public static int notificationId = 0;
    /**
     * WebView for using Javascript Decryption engine and others
     **/
    public WebView webView;


    /**
     * networking
     **/
    public Thread keepAliveTimerThread = null;
    public final Object timerLock = new Object();
    /**
     * When true, keepalive lines seen in readEventStream no longer start a new timeout timer
     * thread; it is read inside a block synchronized on this service.
     */
    public boolean forceClosing = false;
    /**
     * run-time
     **/
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Set when a Start is handled and cleared by stopForegroundService or by a feedback result of
     * 2 or 3. It blocks a second Start from creating a new WebView and workers, and it ends the
     * feedback retry loop in readEventStream.
     */
    public boolean serviceStarted = false;

    /**
     * Each new instance replaces the static sseService; the call sites below fall back to
     * this when it is null.
     */
    public ServerSentEventService() {
        // lets the notification helper use this service as its context
        NotificationHelper.sseService = this;
    }

    /**
     * Clears the saved log interval and interrupts the periodic log thread if one runs. It is
     * called from onDestroy and from startRegularLog before a new log thread is started.
     */
    public final void stopRegularLog() {
        Log.i("ServerSentEventService", "end DEBUG regular log");
        PrefKey regKey = new PrefKey(9);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "PRIVLINE_SERVICE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditorSaveInterval = sharedPreferences.edit();
        // Zero turns the log off for later starts, because onStartCommand only calls
        // startRegularLog when the saved interval is greater than zero.
        prefsEditorSaveInterval.putLong(
               regKey.regularLogKey, 0);
        prefsEditorSaveInterval.apply();
        // The null check makes a second call harmless: the interval is still reset, but the toast
        // and the interrupt happen only when a thread was running.
        if (regularLogThread != null) {
            Toast.makeText(this, "Regular log ended!", Toast.LENGTH_LONG).show();
            regularLogThread.interrupt();
            regularLogThread = null;
        }
    }

    public Thread regularLogThread = null;

    /**
     * Reads the cookie header that the shared CookieManager keeps for url, splits it on ";" and
     * returns the value of the first pair whose text contains "authenticationToken", or null when
     * there are no cookies or no such pair. The callers treat the part before the first "-" of
     * this value as the user name.
     */
    public static String getAuthToken(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        String authenticationToken = null;
        if(cookies != null) {
            String[] cookiePairs = cookies.split(";");
            for (String cookie : cookiePairs) {
                if(cookie.contains("authenticationToken")) {
                    // For the pair " authenticationToken=user1-k1", split("=") gives ["
                    // authenticationToken", "user1-k1"], so "user1-k1" is returned. The leading
                    // space left after splitting on ";" only ends up in the name part.
                    authenticationToken = cookie.split("=")[1];
                    break;
                }
            }
        }
        // Writes the cookie store to persistent storage. The returned token has already been read
        // and does not change.
        CookieManager.getInstance().flush();
        return authenticationToken;
    }


    // reads the server-sent event stream line by line and handles the push messages
    public final boolean readEventStream(InputStream in) {
        BufferedReader reader = null;
        StringBuffer eventText = new StringBuffer();
        String line = null;
        boolean succeeded = false;

        try {
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            reader = new BufferedReader(new InputStreamReader(in));
            // The loop ends when readLine returns null at the end of the stream, or when an
            // exception below ends the read.
            while(true) {
                line = reader.readLine();
                if(line == null) {
                    break;
                }

                // Lines are compared after trimming, so "OK", ":" and empty lines surrounded by
                // whitespace match as well. An "OK" line is skipped.
                if (line.trim().equals("OK")) {

                }else if (line.trim().equals(":")) {
                    // keep alive from server, kick keep alive timer thread of server
                    this.updateSseStatus("on");
                    // A keepalive line restarts the server timeout timer only while
                    // forceClosing is false. The old timer thread is interrupted first, under a
                    // lock shared by the main and the close stream, so at most one is running.
                    synchronized (this) {
                        if (!forceClosing) {
                            if (keepAliveTimerThread != null) {
                                keepAliveTimerThread.interrupt();
                                keepAliveTimerThread = null;
                            }
                            keepAliveTimerThread = new Thread(new ServerSentEventTask(this, 3));
                            keepAliveTimerThread.start();
                            Log.d("ServerSentEventService", "keepalive signal -> restart timer");
                        }
                    }

                }
                else if (line.trim().equals("")) {
                    // do nothing
                }
                else {
                    // Each remaining line is wrapped in braces before parsing. The line
                    // "data":{"type":"push","payload":"{...}"} becomes an object with the key
                    // "data". Its payload is a JSON string that is parsed again on the next lines.
                    // A missing key throws JSONException, which is caught below and ends the whole
                    // read with false.
                    JSONObject json = new JSONObject("{" + line + "}");
                    String dataType = json.getJSONObject("data").getString("type");
                    String dataPayload = json.getJSONObject("data").getString("payload");
                    JSONObject jsonPayload = new JSONObject(dataPayload);
                    String type = jsonPayload.getString("type");
                    // getString throws on a missing key, so every push must carry type,
                    // meetingnumber, sendername, securePush, message and timestamp, even when a
                    // key is not used for its type.
                    String meetingnumber = jsonPayload.getString("meetingnumber");
                    String sendername = jsonPayload.getString("sendername");
                    String meetingname = null;
                    // The meeting name is taken only when securePush is the string "false". For
                    // "true", or any other value, meetingname stays null and null is what the
                    // notifications receive.
                    if (jsonPayload.getString("securePush").equals("false")) {
                        meetingname = jsonPayload.getString("meetingname");
                    }
                    String message = jsonPayload.getString("message");
                    String messagetime = jsonPayload.getString("timestamp");

                    // Only the "push" data type is acted on. Lines with any other data type are
                    // parsed and then skipped, with no notification and no feedback.
                    if(dataType.equals("push")) {
                        if(type.equals("call")) {
                            int notifIdMeeting;
                            ServerSentEventService notificationContext = NotificationHelper.sseService;
                            // The notification id returned here is kept under the meeting number,
                            // so a later callwithdraw for the same meeting can cancel exactly this
                            // notification.
                            notifIdMeeting = NotificationHelper.showNotification(
                                    getSystemService(NotificationManager.class),
                                    notificationContext != null ? notificationContext : this,
                                    meetingname, sendername, sendername +
                                            " is calling...", 2,
                                            meetingnumber, this.username
                            );
                            // A second call for the same meeting replaces the stored id. A
                            // withdraw then cancels only the latest call notification.
                            this.activeCallNotifications.put(meetingnumber, notifIdMeeting);
                            // play sound
                            Log.i("PrivlineNotification", "playIncomingBell");
                            // Uses the device's default ringtone, not a sound bundled with the
                            // app.
                            Uri ringtonePath = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            ServerSentEventService bellContext = NotificationHelper.sseService;
                            if (bellContext == null) {
                                bellContext = this;
                            }
                            // The ringtone player lives in a static field on the activity so it
                            // can be stopped from elsewhere. Looping keeps it ringing until it is
                            // stopped. The player of an earlier call still ringing is released first.
                            if (PrivlineMainActivity.incomingBell != null) {
                                PrivlineMainActivity.incomingBell.release();
                            }
                            // The player is created with the service context rather than the
                            // activity, so it can ring while no activity is on screen.
                            PrivlineMainActivity.incomingBell = MediaPlayer.create(bellContext, ringtonePath);
                            PrivlineMainActivity.incomingBell.setLooping(true);
                            PrivlineMainActivity.incomingBell.start();
                        }
                        else if (type.equals("callwithdraw")){
                            NotificationManager notificationManager =
                                    getSystemService(NotificationManager.class);
                            // Cancelling uses the meeting number as the tag together with the
                            // stored id. If the meeting has no stored id, only the missed-call
                            // notification below is posted.
                            Integer activeNotifId = this.activeCallNotifications.get(meetingnumber);
                            if (activeNotifId != null) {
                                notificationManager.cancel(meetingnumber,
                                        activeNotifId);
                                this.activeCallNotifications.remove(meetingnumber);
                            }
                            ServerSentEventService notificationContext = NotificationHelper.sseService;
                            // The ringing-call notification is replaced by one saying the sender
                            // has called, with 0 as the type argument instead of 2.
                            NotificationHelper.showNotification(
                                    getSystemService(NotificationManager.class),
                                    notificationContext != null ? notificationContext : this,
                                    meetingname, sendername, sendername + " has called",
                                    0, meetingnumber,
                                                    username
                                    );
                            // Stop, release and clear the shared player so the next call creates a
                            // fresh one. If it is already gone, for example stopped from
                            // elsewhere, only a warning is logged.
                            if (PrivlineMainActivity.incomingBell != null) {
                                Log.i("ServerSentEventService", "stopIncomingBell");
                                PrivlineMainActivity.incomingBell.stop();
                                PrivlineMainActivity.incomingBell.release();
                                PrivlineMainActivity.incomingBell = null;
                            }
                            else {
                                Log.w("ServerSentEventService", "stopIncomingBell does not exist");
                            }
                        }
                        else if (type.equals("message") || type.equals("file") ) {
                            // 1. get notificationtext from message by decrypting it first. this thread waits for the result.
                            Handler handler = new Handler(Looper.getMainLooper());
                            // cleared so that only this message's answer ends the wait below
                            this.decryptedMessage = null;
                            // call Javascript method to get the decrypted message in a function that has callback called onDecryptedPushMessage.
                            handler.post(new MessageRunnable(this, message, type, 8));
                            // Decryption runs in the WebView's JavaScript, and WebView calls must
                            // happen on the main thread, so the work is posted there while this
                            // reader thread waits on messageLock until onDecryptedPushMessage has
                            // set decryptedMessage, at most 10 s in case the page never answers. An
                            // interrupt here escapes as a RuntimeException, which none of the
                            // catch blocks below handle, so it leaves readEventStream.
                            synchronized (this.messageLock) {
                                try {
                                    // decryptedMessage is checked inside the lock so that an
                                    // answer arriving before this thread starts waiting is not
                                    // missed. Without the check the notify would be lost and the
                                    // thread would wait the full 10 s. If the wait times out, the
                                    // notification text below is null.
                                    if (this.decryptedMessage == null) this.messageLock.wait(10000);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            // 2. show notification
                            // the decrypted message is set in onDecryptedPushMessage

                            String notificationTextBody = this.decryptedMessage;
                            ServerSentEventService notificationContext = NotificationHelper.sseService;
                            int notifId = NotificationHelper.showNotification(
                                    getSystemService(NotificationManager.class),
                                    notificationContext != null ? notificationContext : this,
                                    meetingname, sendername,
                                    notificationTextBody, 1, meetingnumber,
                                    username
                            );
                            // 3. call askForMails();
                            if(PrivlineMainActivity.bridge != null) {
                                // Looks up the chat bridge of this meeting in the open activity
                                // and runs its mI.askForMails() script with no callback. Nothing
                                // runs if the activity or that meeting page is not present.
                                MeetingChatBridge meetingBridge = PrivlineMainActivity.findMeeting(PrivlineMainActivity.bridge, meetingnumber);
                                if (meetingBridge != null) {
                                    meetingBridge.runScript("mI.askForMails();", null);
                                }
                            }
                        }
                        else {
                            // An unknown push type is only logged. The feedback loop below still
                            // runs for it.
                            Log.e("ServerSentEventService", "unknown push message data type: " + type);
                        }

                        // It is not required to save the push message text in local, since we just
                        // notify new thing is arrived and it will open the corresponding webView
                        // automatically.

                        int ret = 0;
                        // Retries the receipt until the server accepts it (1). A 0 means try
                        // again, and most 0 paths in sendPushReceiveFeedback sleep 1 s first.
                        // While this loop runs, no further stream lines are read. Example: two 401
                        // replies in a row give 0 after 1 s, then 3, which marks the service as
                        // stopped and ends the loop.
                        while (true) {
                            if (this.serviceStarted) {
                                ret = sendPushReceiveFeedback(username, sendername, meetingnumber, messagetime, type);
                            }
                            else {
                                // called from stopForegroundService
                                break;
                            }
                            if (ret == 1) {
                                break;
                            }
                            else if (ret == 2 || ret == 3){
                                // Clearing serviceStarted lets a later Start intent pass the
                                // already-started check and set the service up again.
                                this.serviceStarted = false;
                                this.updateSseStatus("off");
                                break;
                            }
                        }
                    }
                }
                eventText.append(line);
            }
            // Reached only when readLine returned null, that is, when the server ended the stream
            // normally.
            succeeded = true;
        } catch (SocketException e) {
            // A SocketException whose message is "Socket closed" counts as a normal end and
            // returns true. "Software caused connection abort" is logged as a warning, and any
            // other message prints a stack trace. Both of those return false.
            if (!e.getMessage().equals("Socket closed")) {
                if(e.getMessage().equals("Software caused connection abort")) {
                    Log.w("ServerSentEventService", "reader.readLine(): Software caused connection abort");
                }
                else {
                    e.printStackTrace();
                }
            }
            else {
                Log.d("ServerSentEventService", "Socket closed");
                succeeded = true;
            }
        } catch (IOException e) {
            // Read errors and malformed JSON both end the read with false. One bad event line
            // therefore stops processing of the whole stream.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the InputStreamReader and the stream passed
            // in, so callers must not reuse that stream.
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return succeeded;
    }

    /**
     * Monitor shared by the reader thread, which waits for a decryption result, and
     * onDecryptedPushMessage, which wakes it.
     */
    public final Object messageLock = new Object();
    /**
     * Monitor that onLoadedPrivateKey notifies once the page reports that its key is loaded.
     */
    public final Object privateKeyLock = new Object();
    public int leftMessagesUnauthorizedCount = 0;
    public int sseStartUnauthorizedCount = 0;
    /**
     * Count of 401 replies to the close request in stopSseService. It is reset to 0 on a 200
     * reply, and every even value raises the re-login notification.
     */
    public int unauthorizedCount = 0;
    /**
     * Count of 401 replies to the receipt request in sendPushReceiveFeedback. It is reset on a 200
     * reply; odd values lead to a retry, even values to result 3.
     */
    public int feedbackUnauthorizedCount = 0;

    // called from JavaScript with the decrypted push message text
    @JavascriptInterface
    public void onDecryptedPushMessage(String decryptedPushMessage) {
        this.decryptedMessage = decryptedPushMessage;
        synchronized (this.messageLock) {
            this.messageLock.notify();
        }
    }

    /**
     * Called from JavaScript through the same interface. It wakes one thread waiting on
     * privateKeyLock.
     */
    @JavascriptInterface
    public void onLoadedPrivateKey() {
        Log.i("ServerSentEventService", "private key loaded");
        synchronized (this.privateKeyLock) {
            this.privateKeyLock.notify();
        }
    }

    /**
     * Set to null before each decryption request and filled in by onDecryptedPushMessage. It stays
     * null if the page does not answer within the wait.
     */
    public String decryptedMessage;


    // send message to privline server as HTTP GET request
    public final int sendPushReceiveFeedback(
            String pushreceiver,
            String pushsender,
            String meetingnumber,
            String messagetime,
            String messagetype) {

        URL httpUrl = null;
        HttpURLConnection httpCon = null;
        int responseCode;

        try{
            String authenticationToken = getAuthToken(PrivlineCheckDomain.serverUrl);
            if (authenticationToken != null) {
                // The token must start with the current user name followed by "-". For username
                // "user2" and token "user1-abc", the check fails, the method sleeps 1 s and
                // returns 0, so the caller keeps retrying until the cookie matches or the service
                // is stopped.
                if (!authenticationToken.split("-")[0].equals(username)) {
                    Log.w("ServerSentEventService", "sendPushReceiveFeedback::authenticationToken: username dismatch! ");
                    Thread.sleep(1000);
                    return 0;
                }
            }
            else {
                // Without a token no request is sent: a re-login notification is shown and 2 is
                // returned, which makes readEventStream mark the service as stopped.
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                ServerSentEventService notificationContext = NotificationHelper.sseService;
                NotificationHelper.showNotification(notificationManager,
                        notificationContext != null ? notificationContext : this, "error",
                        "Authorization expired", "Re-login needed",
                        0, "error", null);
                return 2;
            }
            // Each query value is URL-encoded as UTF-8, so sender and meeting values containing
            // "&" or spaces reach the server unchanged.
            String url = PrivlineCheckDomain.serverUrl + "/app/sendreceivednotificationevent?pushreceiver="
                    + URLEncoder.encode(pushreceiver, "UTF-8") + "&pushsender=" + URLEncoder.encode(pushsender, "UTF-8") +
                    "&meetingnumber=" + URLEncoder.encode(meetingnumber, "UTF-8") +
                    "&messagetime=" + URLEncoder.encode(messagetime, "UTF-8") +
                    "&messagetype=" + URLEncoder.encode(messagetype, "UTF-8") +
                    "&authenticationtoken=" + URLEncoder.encode(authenticationToken, "UTF-8");

            try {
                httpUrl = new URL(url);
                httpCon = (HttpURLConnection) httpUrl.openConnection();
                httpCon.setRequestMethod("GET");
                // Only connecting is limited to 5 s here. The read timeout keeps the connection's
                // default.
                httpCon.setConnectTimeout(5000);

                // getResponseCode sends the request and blocks until the status line arrives.
                // Unknown hosts and timeouts surface here as the exceptions caught below.
                responseCode = httpCon.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.i("ServerSentEventService", "sendPushReceiveFeedback: sent to server");
                    this.feedbackUnauthorizedCount = 0;
                    httpCon.disconnect();
                    return 1;
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    httpCon.disconnect();
                    // The counter is incremented before the parity test. The 1st 401 returns 0
                    // after 1 s, the 2nd shows the notification and returns 3, and the 3rd and 4th
                    // repeat that pattern because the counter is only reset by a 200.
                    if((++this.feedbackUnauthorizedCount % 2) == 0) {
                        NotificationManager notificationManager =
                                getSystemService(NotificationManager.class);
                        ServerSentEventService notificationContext = NotificationHelper.sseService;
                        NotificationHelper.showNotification(notificationManager,
                                notificationContext != null ? notificationContext : this, "error",
                                "Unauthorized SSE (" + feedbackUnauthorizedCount + " times)", "Re-login needed",
                                0, "error", null);
                        // UNAUTHORIZED
                        return 3;
                    }
                    Thread.sleep(1000);
                    return 0;
                }
                else {
                    httpCon.disconnect();
                    Thread.sleep(1000);
                    return 0;
                }
            }
            catch (UnknownHostException e) {
                httpCon.disconnect();
                Log.w("ServerSentEventService", "sendPushReceiveFeedback: Unable to resolve host");
                Thread.sleep(1000);
                return 0;
            }
            catch (SocketTimeoutException e) {
                Log.w("ServerSentEventService", "timeout for sendreceivednotificationevent!");
                httpCon.disconnect();
                // The toast is posted to the main looper because this method runs on the stream
                // reader's thread.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new ToastTimeoutTask(this, 3));
                Thread.sleep(1000);
                return 0;
            }
        }
        catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Replaces any running periodic log with a new PeriodicLogTask for saveInterval. When one was
     * running, stopRegularLog also writes interval 0 to the preferences and shows its own toast.
     */
    public final void startRegularLog(long saveInterval) {
        if (regularLogThread != null) {
            stopRegularLog();
        }
        Log.i("ServerSentEventService", "start DEBUG regular log");
        Toast.makeText(this, "Regular log started!", Toast.LENGTH_LONG).show();
        // After the stopRegularLog call above, regularLogThread is null, so a new thread is
        // started on every call.
        if (regularLogThread == null) {
            regularLogThread = new Thread(new PeriodicLogTask(this, saveInterval));
            regularLogThread.start();
        }
    }

    /**
     * Asks the server to close this user's event stream. It uses the same token checks and return
     * codes as sendPushReceiveFeedback: 1 when the reply was read to its end, 0 to retry, 2
     * without a token, 3 on every second 401.
     */
    public final int stopSseService() {
        Log.i("ServerSentEventService", "stop SSE service");
        URL httpUrl = null;
        HttpURLConnection httpCon = null;
        int responseCode;
        InputStream in;

        try{
            String authenticationToken = getAuthToken(PrivlineCheckDomain.serverUrl);
            if (authenticationToken != null) {
                if (!authenticationToken.split("-")[0].equals(username)) {
                    Log.w("ServerSentEventService", "stopSSEService::authenticationToken: username dismatch! ");
                    Thread.sleep(1000);
                    return 0;
                }
            }
            else {
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                ServerSentEventService notificationContext = NotificationHelper.sseService;
                NotificationHelper.showNotification(notificationManager,
                        notificationContext != null ? notificationContext : this, "error",
                        "Authorization expired", "Re-login needed",
                        0, "error", null);
                return 2;
            }
            String url = PrivlineCheckDomain.serverUrl + "/app/sseclose?username=" + username +
                    "&authenticationtoken=" + authenticationToken;

            httpUrl = new URL(url);
            httpCon = (HttpURLConnection) httpUrl.openConnection();
            httpCon.setRequestMethod("GET");
            // These headers describe an event-stream request, and the 200 reply is read with the
            // same parser as the main stream.
            httpCon.setRequestProperty("Content-Type", "text/event-stream");
            httpCon.setRequestProperty("Connection", "keep-alive");
            httpCon.setRequestProperty("Cache-Control", "no-cache");
            httpCon.setConnectTimeout(5000); // 5 seconds

            try {
                responseCode = httpCon.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    this.unauthorizedCount = 0;
                    in = new BufferedInputStream(httpCon.getInputStream());

                    // Blocks until the server ends the reply or an error occurs. Any push events
                    // inside the reply are handled like those on the main stream.
                    boolean succeeded = readEventStream(in);

                    httpCon.disconnect();

                    // HTTP OK, Stop the keepalive timer thread. stop reading
                    if (succeeded) {
                        Log.d("ServerSentEventService","stopSSEService::resetTimeoutCounter");
                        if (this.keepAliveTimerThread != null) {
                            this.keepAliveTimerThread.interrupt();
                            this.keepAliveTimerThread = null;
                        }
                    }
                    return succeeded ? 1 : 0;
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    httpCon.disconnect();
                    Log.w("ServerSentEventService", "stopSSEService:SSE response: HTTP_UNAUTHORIZED");
                    // The same parity rule as for feedbackUnauthorizedCount, applied to
                    // unauthorizedCount: the 2nd, 4th and later even 401 replies return 3.
                    if((++this.unauthorizedCount % 2) == 0) {
                        NotificationManager notificationManager =
                                getSystemService(NotificationManager.class);
                        ServerSentEventService notificationContext = NotificationHelper.sseService;
                        NotificationHelper.showNotification(notificationManager,
                                notificationContext != null ? notificationContext : this, "error",
                                "Unauthorized SSE (" + unauthorizedCount + " times)", "Re-login needed",
                                0, "error", null);
                        // UNAUTHORIZED
                        return 3;
                    }
                    // Whether server-connection and account is good or not, we will try to re-connect to
                    // our server
                    Thread.sleep(1000);
                    return 0;
                }
                else {
                    httpCon.disconnect();
                    // Whether server-connection and account is good or not, we will try to re-connect to
                    // our server
                    Log.w("ServerSentEventService", "stopSSEService: GET request did not work. response code: "
                            + responseCode + " -> Wait for 1sec for repeating to send GET request.");
                    Thread.sleep(1000);
                    return 0;
                }
            }
            catch (UnknownHostException e) {
                httpCon.disconnect();
                Log.w("ServerSentEventService", "stopSSEService: Unable to resolve host ");
                Thread.sleep(1000);
                return 0;
            }
            catch (SocketTimeoutException e) {
                Log.w("ServerSentEventService", "timeout for sseclose!");
                httpCon.disconnect();
                Handler uiHandler = new Handler(Looper.getMainLooper());
                // The toast is posted to the main thread because this method runs on the worker
                // thread started by stopForegroundService.
                uiHandler.post(new ToastTimeoutTask(this, 2));
                Thread.sleep(1000);
                return 0;
            }
        }
        catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds a script that shows the notification-channel info element, writes "on" or "off" into
     * the status element, and clears the info tab's background or turns it red. Any other argument
     * is logged and ignored.
     */
    public static void updateSseStatus(String status) {
        Log.d("setSSEStatus", status);

        String script;
        if (status.equals("on")) {
            script = "var infoNotificationChannelStatusEl = document.getElementById('infoNotificationChannelStatus');" +
            "infoNotificationChannelStatusEl.style.display = 'block';" +
                    "var notificationChannelStatusEl = document.getElementById('notificationChannelStatus');" +
                    "var infoEl = document.getElementById('pills-info-tab');" +
                    "notificationChannelStatusEl.innerText = 'on';infoEl.style.backgroundColor = '';";
        }
        else if (status.equals("off")) {
            script = "var infoNotificationChannelStatusEl = document.getElementById('infoNotificationChannelStatus');" +
                    "infoNotificationChannelStatusEl.style.display = 'block';" +
                    "var notificationChannelStatusEl = document.getElementById('notificationChannelStatus');" +
                    "var infoEl = document.getElementById('pills-info-tab');" +
                    "notificationChannelStatusEl.innerText = 'off';infoEl.style.backgroundColor = 'red';";
        }
        else {
            Log.e("ServerSentEventService", "wrong argument for setSSEStatus:status: " + status);
            return;
        }
        // Without the activity's bridge the status change is not shown anywhere and is not stored
        // for later.
        if (PrivlineMainActivity.bridge != null) {
            PrivlineMainActivity.bridge.evaluateJs(script);
            Log.d("setSSEStatus:done", status);
        }
    }

    /**
     * Any exception in the try block, such as a never-created wake lock, is logged, and
     * serviceStarted, the saved state and the status are still cleared. The stream is closed on a
     * worker thread, which this does not wait for, as it runs on the main thread.
     */
    public final void stopForegroundService() throws InterruptedException {
        Log.i("ServerSentEventService", "Stopping the foreground service");
        if (PrivlineMainActivity.bridge != null) {
        }
        try {
            // The lock was acquired with a one-minute timeout in onStartCommand. The isHeld check
            // keeps a release after that timeout from throwing.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // STOP_FOREGROUND_REMOVE also removes the foreground notification. stopSelf then asks
            // the system to stop the service, which is followed later by onDestroy.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
        } catch (Exception e) {
            Log.i("ServerSentEventService", "Service stopped without being started: ${e.message}");
        }
        this.serviceStarted = false;
        PrefKey prefKey = new PrefKey(9);
        SharedPreferences serviceStatePrefs = getSharedPreferences(
                "PRIVLINE_SERVICE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor serviceStateEditor = serviceStatePrefs.edit();
        // Writes to the same preference key that a Start writes, so the saved value always
        // reflects the latest start or stop.
        serviceStateEditor.putString(
                prefKey.serviceStateKey, ServiceState.name(2));
        serviceStateEditor.apply();
        updateSseStatus("off");
        // The close request involves network I/O and a blocking read, which Android does not allow
        // on the main thread.
        Thread stopSseServiceThread = new Thread(new ServerSentEventTask(this, 2));
        stopSseServiceThread.start();
    }

    /**
     * Maps a meeting number to the id of its ringing-call notification. Entries are added on
     * "call", and read and removed on "callwithdraw", by the thread running readEventStream.
     */
    public final HashMap<String, Integer> activeCallNotifications = new HashMap<>();

    /**
     * Id of the notification channel created in onCreate. Creating it again with the same id keeps
     * the importance and vibration it was first created with.
     */
    private static final String CHANNEL_ID_START = "SERVER SENT EVENT SERVICE CHANNEL";

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.i("ServerSentEventService", "OnCreate: The service has been created".toUpperCase());
        // need to show a notification beware of it existing
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        String channelName = "privline sse service channel";
        String channelDescription = "privline sse service channel description";
        int channelImp = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_START,
                channelName, channelImp);

        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // Android reads this array as alternating off and on durations in milliseconds: wait 100,
        // vibrate 200, wait 300, vibrate 400, and so on.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        if(notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The static counter gives each new service instance a fresh foreground notification id,
        // starting at 1 for the first instance in the process.
        notificationId += 1;
        Notification notification = NotificationHelper.buildForegroundNotification(
                this, false, "Privline push notification service", "Activated",
                0, null, null);
        // startForeground must come soon after the service is created with startForegroundService,
        // or the system stops the app.
        startForeground(notificationId, notification);

        // check if service can be automatically started
        if (autoStartEnabled) {
            PrefKey prefKeyUsername = new PrefKey(9);
            final String username = prefKeyUsername.getSavedUsername(ServerSentEventService.this);
            // getSavedUsername returns "" when no user is saved, and in that case the service
            // waits for an explicit Start intent.
            if (!username.equals("") && !serviceStarted) {
                Intent restartServiceIntent = new Intent(ServerSentEventService.this,
                        ServerSentEventService.class);
                restartServiceIntent.setAction("Start"); // actual event
                restartServiceIntent.setData(Uri.parse(username));
                Log.i("ServerSentEventService", "OnCreate: The service starting".toUpperCase());
                // onStartCommand is called directly with startId 0. If the service was started
                // with an intent, the system's own onStartCommand call follows; a Start then finds
                // serviceStarted set and only logs it.
                onStartCommand(restartServiceIntent, 0, 0);
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flag, int startId) {
        // A service can be "started" and/or "bound". In this case, it's "started" by this Intent

        Log.i("ServerSentEventService", "onStartCommand executed with startId: " + startId);
        String action = null;

        if (PrivlineMainActivity.bridge != null) {

        }

        if (intent != null) {
            action = intent.getAction();
            // The user name is carried as the intent's data URI string, which is how onCreate
            // builds its Start intent.
            String username = intent.getDataString();
            // fall back to the saved username
            if (username == null) {
                PrefKey prefKey = new PrefKey(9);
                this.username = prefKey.getSavedUsername(this);
            }
            else {
                // The username field is replaced even when the service is already started, so a
                // later push receipt is checked against this new name.
                this.username = username;
            }
            Log.i("ServerSentEventService", "using an intent with action " + action + " on user " +
                    this.username);
        } else {
            PrefKey prefKeyUsername = new PrefKey(9);
            String username = prefKeyUsername.getSavedUsername(this);
            if (username.equals("")) {
                Log.w("ServerSentEventService",
                        "with a null intent and null username. It has been probably restarted by the system.");
                // With no intent and no saved user there is nothing to connect. The service stays
                // in the foreground and waits for a Start intent.
                return START_STICKY;
            }
            else {
                prefKeyUsername = new PrefKey(9);
                this.username = prefKeyUsername.getSavedUsername(this);
                Log.w("ServerSentEventService",
                        "with a null intent. It has been probably restarted by the system.");
            }
            // set start or stop
            action = "Start";
        }
        // we check what is included in the intent that started the service in the first place
        // this will act as a notification on whether to start or stop the foreground service

        // restore serverUrl from the preferences if it is null
        if (PrivlineCheckDomain.serverUrl == null) {
            SharedPreferences sharedPref = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            String serverUrl = sharedPref.getString("serverurl", "");
            if (!serverUrl.equals("")) {
                // trim and drop a trailing slash
                PrivlineCheckDomain.serverUrl = serverUrl.trim();
                PrivlineCheckDomain.serverUrl = PrivlineCheckDomain.serverUrl.trim();
                if (Objects.equals(PrivlineCheckDomain.serverUrl.substring(
                        PrivlineCheckDomain.serverUrl.length() - 1), "/")) {
                    PrivlineCheckDomain.serverUrl = PrivlineCheckDomain.serverUrl.substring(0,
                            PrivlineCheckDomain.serverUrl.length() - 1);
                }
            }
        }

        // Still null when the preferences had no URL. Nothing is started, and a later intent tries
        // again.
        if (PrivlineCheckDomain.serverUrl == null) {
            Log.w("ServerSentEventService", "Server URL not yet set!");
            Toast.makeText(getApplicationContext(), "Server URL not yet set!", Toast.LENGTH_LONG)
                    .show();
            return START_STICKY;
        }
        else {
            Log.i("ServerSentEventService", "Server URL set");
        }

        if (action != null) {
            if (action.equals("Start")) {
                if (serviceStarted) {
                    Log.i("ServerSentEventService", "onStartCommand already started service");
                }
                else {
                    // Install the UncaughtExceptionHandler first:
                    if(! (Thread.getDefaultUncaughtExceptionHandler() instanceof
                            CrashHandler)) {
                        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
                    }
                    ( (CrashHandler)(Thread.getDefaultUncaughtExceptionHandler())).
                            setServiceContext(ServerSentEventService.this);
                    Log.d("PrivlineUncaughtExceptionHandler", "setServiceContext");
                    Log.i("ServerSentEventService", "Starting the foreground service task");

                    // serviceStarted is set before the worker threads start, so their checks and
                    // the feedback loop see the service as running.
                    serviceStarted = true;
                    PrefKey prefKey = new PrefKey(9);
                    SharedPreferences serviceStatePrefs = getSharedPreferences(
                            "PRIVLINE_SERVICE_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor serviceStateEditor = serviceStatePrefs.edit();
                    serviceStateEditor.putString(
                            prefKey.serviceStateKey, ServiceState.name(1));
                    serviceStateEditor.apply();

                    // set the service start arguments:
                    // we need it to be running from this moment

                    // we need the service to run in condition where the phone is locked:
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                    if (pm != null) {
                        wakeLock =
                                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerSentEventService::lock");
                        // The wake lock is released automatically after 60 s if
                        // stopForegroundService has not released it first.
                        wakeLock.acquire(60 * 1000L /* 1 minute */);
                    }

                    PrefKey prefKeyService = new PrefKey(9);
                    SharedPreferences settings = getSharedPreferences(
                            "PRIVLINE_SERVICE_KEY", Context.MODE_PRIVATE);
                    // A saved interval greater than 0 restarts the periodic log that was active
                    // before. stopRegularLog writes 0 here when the log is ended.
                    long saveInterval = settings.getLong(prefKeyService.regularLogKey, 0);
                    if (saveInterval > 0) {
                        startRegularLog(saveInterval);
                    }

                    // we create a webview for Privline JS use, in place of the one of an earlier start
                    if (webView != null) {
                        // The WebView of an earlier start is destroyed before a new one replaces
                        // it, so its page and JavaScript interface stop running.
                        webView.destroy();
                    }
                    webView = new WebView(getApplicationContext());
                    // Configure WebView settings
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    webSettings.setSupportMultipleWindows(true);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setAllowContentAccess(true);
                    webSettings.setSafeBrowsingEnabled(true);
                    // auto-play
                    webSettings.setMediaPlaybackRequiresUserGesture(false);

                    // Exposes this service's @JavascriptInterface methods, onDecryptedPushMessage
                    // and onLoadedPrivateKey, to the page as window.AndroidEncryption. Methods
                    // without that annotation cannot be called from the page.
                    webView.addJavascriptInterface(this, "AndroidEncryption");

                    // Set up the WebView client listener
                    webView.setWebViewClient(new PageFinishedClient(this));

                    webView.setWebChromeClient(new WebChromeClient());

                    // Loads the page whose JavaScript does the decryption. Its answers reach the
                    // service only through the interface registered above.
                    webView.loadUrl(PrivlineCheckDomain.serverUrl + "/appfgs");
                    this.updateSseStatus("on");

                    // Two workers are started with this service, one per task kind. Both run off
                    // the main thread, so their network calls are allowed.
                    Thread serverSentEventThread = new Thread(
                            new ServerSentEventTask(ServerSentEventService.this, 0)
                    );
                    serverSentEventThread.start();
                    Thread leftMessagesThread = new Thread(new ServerSentEventTask(ServerSentEventService.this, 1));
                    leftMessagesThread.start();
                }
            }
            else if (action.equals("Stop")) {
                // Stop the background service and set serviceStarted to false
                try {
                    // stopForegroundService declares InterruptedException, which is rethrown
                    // unchecked
                    stopForegroundService();
                } catch (InterruptedException e) {
                    // The checked exception is rethrown unchecked because onStartCommand cannot
                    // declare it.
                    throw new RuntimeException(e);
                }
            }
            else {
                // An action other than "Start" or "Stop" is only logged. The service keeps its
                // current state and still returns START_STICKY.
                Log.e("ServerSentEventService", "This should never happen. No action in the received intent");
            }
        }

        return START_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i("ServerSentEventService", "onTaskRemoved()");
        if (PrivlineMainActivity.bridge != null) {

        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i("ServerSentEventService", "The foreground service has been destroyed".toUpperCase());
        if (PrivlineMainActivity.bridge != null) {

        }
        this.stopRegularLog();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        Log.i("ServerSentEventService", "Some component want to bind with the service");
        return null;
    }

}
