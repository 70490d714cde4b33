/*
 * Drives ServerSentEventService end to end against an in-process AppServer, with the test acting
 * as the web pages. Each test logs alice in through the main activity's bridge and builds the
 * service from the start intent it sends. It then fires onPageFinished and answers the key and
 * decryption requests by hand, pushes through the server, and waits for notifications, bell
 * players or page scripts. The service connects on threads of its own while Robolectric queues UI
 * work on the main looper, so every check goes through await, which idles the looper and polls
 * until a value is non-null. setUp clears the statics shared between tests and points
 * PrivlineCheckDomain at the server's port. tearDown waits for a started service to close before
 * it stops the server.
 */
package com.valrono.privline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.meeting.MeetingChatBridge;
import notification.NotificationHelper;
import prefs.PrefKey;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.AppServer;

// The push service against the stand-in server; the tests play the page's part (login, cookie,
// page loads, decryption answers) by calls.
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    AppServer server;
    PrivlineMainActivity main;
    NotificationManager nm;
    /**
     * Set by login or by a test that builds the service itself; tearDown only acts on it when it
     * is non-null.
     */
    ServerSentEventService service;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0);
        // Streams stay silent unless a test turns keepalives on, and
        // silentStreamIsClosedAndOpenedAgain depends on this silence.
        server.keepaliveMillis = 0;
        PrivlineCheckDomain.serverUrl = server.url();
        // Static fields outlive a test in the same JVM, so a service or bell left by an earlier
        // test is cleared before the activity is built.
        NotificationHelper.sseService = null;
        PrivlineMainActivity.incomingBell = null;
        // Cookies are cleared so that each login alone decides whether a token exists.
        CookieManager.getInstance().removeAllCookies(null);
        // setup() runs the activity's lifecycle up to resume, so it already sees the reset statics
        // and the new server URL.
        main = Robolectric.buildActivity(PrivlineMainActivity.class).setup().get();
        nm = main.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            if (service.serviceStarted) {
                // pendingRestart is cleared first, so closed() waits for the close thread to set
                // it again instead of returning at once.
                service.pendingRestart = false;
                service.stopForegroundService();
                closed();
            }
            service.onLoadedPrivateKey(); // frees a connection thread still waiting for the key
        }
        server.stop();
    }

    /**
     * Reads the whole body, so it must not be used on /app/ssestart, whose response does not end
     * on its own.
     */
    String get(String path) throws Exception {
        try (InputStream in = new URL(server.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Always bob to alice in meeting 17 named m1; type and message go into the query unencoded, so
     * callers pass plain words.
     */
    void push(String type, String message) throws Exception {
        get("/app/push?receiver=alice&sender=bob&meetingnumber=17&meetingname=m1&type=" + type + "&message=" + message);
    }

    // The page logs in as alice (cookie value null: no cookie, "" : a token from the server).
    ServerSentEventService login(String cookie) throws Exception {
        if (cookie != null) {
            CookieManager.getInstance().setCookie(server.url(), "authenticationToken="
                    + (cookie.isEmpty() ? get("/app/login?username=alice") : cookie));
        }
        // The bridge makes the activity start the service; Robolectric only records that intent,
        // so it is read back and fed to a service built here, as the first start command.
        PrivlineMainActivity.bridge.onUserLoggedIn("alice");
        Intent start = shadowOf(main).getNextStartedService();
        service = Robolectric.buildService(ServerSentEventService.class, start).create().startCommand(0, 1).get();
        return service;
    }

    // The service's page loads; it is asked for the key and answers once the stream waits for it.
    void pageLoadsKey(int streams) {
        // Robolectric loads no page, so onPageFinished is fired by hand with the service page's
        // URL.
        shadowOf(service.webView).getWebViewClient().onPageFinished(service.webView, server.url() + "/appfgs");
        shadowOf(Looper.getMainLooper()).idle();
        // The key request is checked only after the looper has run the posted evaluation.
        assertEquals("loadPrivateKey(\"alice\");", shadowOf(service.webView).getLastEvaluatedJavascript());
        // onLoadedPrivateKey is repeated on every poll because the connection thread may not be
        // waiting yet. The wait ends once the server has logged streams ssestart requests in all,
        // e.g. 2 after a restart.
        await(() -> {
            service.onLoadedPrivateKey();
            return server.log.stream().filter("ssestart alice"::equals).count() == streams ? true : null;
        });
    }

    // The close runs on a thread of its own, which sets pendingRestart once it is done.
    void closed() {
        await(() -> service.pendingRestart ? true : null);
    }

    /**
     * Tries up to 500 times, 20 ms apart (about 10 s), and idles the main looper before each try
     * so posted UI work runs. It returns the first non-null value, so a check can both wait and
     * hand back what it found. Boolean checks write cond ? true : null, because false would not
     * end the wait.
     */
    static <T> T await(Supplier<T> found) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = found.get();
            if (t != null) {
                return t;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    StatusBarNotification posted(String text) {
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // String.valueOf turns a missing text into "null", so equals never meets a null.
            if (text.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    String mainPageScript() {
        // The channel state reaches the main page as innerText assignments, so the tests read the
        // last script run there.
        return shadowOf(main.webClient.webView).getLastEvaluatedJavascript();
    }

    static Intent intentOf(android.app.PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    @Test
    public void loggedInUserGetsCallsAndMessages() throws Exception {
        Context app = main.getApplicationContext();
        // Registers a 1000 ms ringtone with Robolectric's MediaPlayer, which otherwise has no
        // media for that source and cannot play the bell.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keepalives are needed here because the main page's 'on' state is checked below.
        server.keepaliveMillis = 200;
        login("");
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(server.url() + "/appfgs", shadowOf(service.webView).getLastLoadedUrl());
        assertSame(service, shadowOf(service.webView).getJavascriptInterface("AndroidEncryption"));
        assertEquals("STARTED", app.getSharedPreferences("PRIVLINE_SERVICE_KEY", 0).getString(new PrefKey(9).serviceStateKey, null));
        // An empty script gives mainPageScript a non-null value, so the await below can call
        // contains before any real script has run.
        main.webClient.webView.evaluateJavascript("", null);
        pageLoadsKey(1);
        // the stream's keepalive tells the main page the channel is on
        await(() -> mainPageScript().contains("innerText = 'on'") ? true : null);

        push("call", "");
        StatusBarNotification call = await(() -> posted("bob is calling..."));
        // The call notification is tagged with the meeting number, 17.
        assertEquals("17", call.getTag());
        Notification.Action[] actions = call.getNotification().actions;
        assertEquals("acceptCall", intentOf(actions[0].actionIntent).getStringExtra("action"));
        Intent reject = intentOf(actions[1].actionIntent);
        assertEquals("rejectCall", reject.getStringExtra("action"));
        assertEquals("17", reject.getStringExtra("meetingnumber"));
        assertEquals("alice", reject.getStringExtra("username"));
        assertEquals("bob", reject.getStringExtra("sendername"));
        assertEquals(call.getId(), reject.getIntExtra("notificationID", 0));
        assertEquals(PrivlineMainActivity.class.getName(), reject.getComponent().getClassName());
        // The bell is published through a static field, so the test waits for the player rather
        // than for the notification.
        MediaPlayer bell = await(() -> PrivlineMainActivity.incomingBell);
        assertTrue(bell.isPlaying());

        push("callwithdraw", "");
        // A withdrawn call replaces the ringing notification with a missed-call one, then stops
        // and clears the bell.
        await(() -> posted("bob has called"));
        assertNull(posted("bob is calling..."));
        await(() -> PrivlineMainActivity.incomingBell == null ? true : null);
        assertFalse(bell.isPlaying());

        // a second call releases the player still ringing for the first
        push("call", "");
        MediaPlayer first = await(() -> PrivlineMainActivity.incomingBell);
        push("call", "");
        // A new player replaces the first, which must already be released; the shadow reports that
        // as END.
        await(() -> PrivlineMainActivity.incomingBell != first ? true : null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // an open meeting 17 is told to fetch its mails
        WebView meetingView = new WebView(main);
        // The added WebView and a MeetingChatBridge for meeting 17 together play an open meeting
        // page.
        main.webClient.webView.addView(meetingView);
        PrivlineMainActivity.bridge.webViews.add(new MeetingChatBridge(main, PrivlineMainActivity.bridge, "17"));
        synchronized (service.messageLock) { // the page answers before the stream reader waits
            push("message", "CIPHER");
            // The await idles the looper while the lock is held, so the decryptPushMessage call
            // posted to the service's WebView can run.
            await(() -> String.valueOf(shadowOf(service.webView).getLastEvaluatedJavascript())
                    .startsWith("decryptPushMessage(\"CIPHER\"") ? true : null);
            service.onDecryptedPushMessage("hello");
        }
        StatusBarNotification message = await(() -> posted("hello"));
        assertEquals("17", message.getTag());
        assertEquals("openMeeting", intentOf(message.getNotification().contentIntent).getStringExtra("action"));
        // The cookie value is the text after '='; the server's tokens hold no '=', so split yields
        // the whole token.
        String token = CookieManager.getInstance().getCookie(server.url()).split("=")[1];
        // The server lists every unconfirmed push to alice, the calls included, so an empty answer
        // means the service has confirmed every push of this test.
        await(() -> {
            try {
                return get("/app/getnoleftmessages?username=alice&authenticationtoken=" + token).isEmpty() ? true : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        await(() -> "mI.askForMails();".equals(shadowOf(meetingView).getLastEvaluatedJavascript()) ? true : null);
    }

    @Test
    public void pushesLeftBeforeTheStartAreCounted() throws Exception {
        // a meeting name holding '+', the entries' separator, comes first
        get("/app/push?receiver=alice&sender=bob&meetingnumber=5&meetingname=a%2Bb&type=message&message=c");
        // Two pushes to meeting 17 wait unconfirmed before any stream opens. With meeting 5 first,
        // the left-messages body is a+b}:{5}:{1+m1}:{17}:{2, and the service must still find 2 for
        // meeting 17.
        push("message", "a");
        push("message", "b");
        login("");
        StatusBarNotification left = await(() -> posted("2 left messages in meeting 17"));
        assertEquals("17", left.getTag());
        assertEquals("17", intentOf(left.getNotification().contentIntent).getStringExtra("meetingnumber"));
    }

    @Test
    public void refusedOrMissingTokenAsksForReLogin() throws Exception {
        for (String cookie : new String[] {"alice-forged", null}) {
            // Cleared each round so the second round's await cannot find the first round's
            // notification.
            nm.cancelAll();
            login(cookie);
            await(() -> posted("Re-login needed"));
            await(() -> mainPageScript().contains("innerText = 'off'") ? true : null);
            assertFalse(service.serviceStarted);
            // Frees a connection thread that may still wait for the key before the next round
            // starts.
            service.onLoadedPrivateKey();
            // Removes the forged cookie, so the second round logs in with no cookie at all.
            CookieManager.getInstance().removeAllCookies(null);
        }
    }

    @Test
    public void logoutStopsTheService() throws Exception {
        login("");
        pageLoadsKey(1);
        PrivlineMainActivity.bridge.onUserLoggedOut();
        // Robolectric only records the Stop intent, so it is delivered by hand below.
        Intent stop = shadowOf(main).getNextStartedService();
        assertEquals("Stop", stop.getAction());
        // returns without waiting for the close, here held up until the lock is free
        Thread test = Thread.currentThread();
        // If onStartCommand has not returned within 5 s the test thread is interrupted; once it
        // returns in time, the guard is interrupted and exits quietly.
        Thread guard = new Thread(() -> {
            try {
                Thread.sleep(5000);
                test.interrupt();
            } catch (InterruptedException e) {
            }
        });
        guard.start();
        synchronized (service.timerLock) {
            service.onStartCommand(stop, 0, 2);
        }
        guard.interrupt();
        // The close can finish and set pendingRestart only after timerLock is released.
        closed();
        assertTrue(server.log.contains("sseclose alice"));
        assertFalse(service.serviceStarted);
        // The stopped state is saved, and the 'off' script reaches the main page once the looper
        // runs.
        assertEquals("STOPPED", main.getSharedPreferences("PRIVLINE_SERVICE_KEY", 0).getString(new PrefKey(9).serviceStateKey, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mainPageScript().contains("innerText = 'off'"));
    }

    @Test
    public void silentStreamIsClosedAndOpenedAgain() throws Exception {
        login("");
        pageLoadsKey(1);
        // Waits up to 30 s for a third stream request. With keepalives off the stream stays
        // silent, so the service closes it and opens a new one.
        for (int i = 0; i < 300 && server.log.size() < 3; i++) {
            Thread.sleep(100);
        }
        // The exact log shows the close comes between the two starts and that nothing else was
        // requested.
        assertEquals("[ssestart alice, sseclose alice, ssestart alice]", server.log.toString());
    }

    @Test
    public void savedUserStartsTheService() throws Exception {
        // a restart by the system: with no saved user it waits, then it connects as the saved user
        service = Robolectric.buildService(ServerSentEventService.class).create().get();
        // A null intent is how the system restarts a sticky service. With no saved user, no
        // WebView is set up.
        service.onStartCommand(null, 0, 1);
        assertNull(service.webView);
        CookieManager.getInstance().setCookie(server.url(), "authenticationToken=" + get("/app/login?username=alice"));
        // Cookie and user name are saved where the service reads them, so the next null start
        // connects as alice.
        main.getSharedPreferences("PRIVLINE_SERVICE_KEY", 0).edit().putString(new PrefKey(9).usernameKey, "alice").apply();
        service.onStartCommand(null, 0, 2);
        assertEquals("alice", service.username);
        pageLoadsKey(1);

        // a new instance starts by itself
        service.stopForegroundService();
        closed();
        // create() alone starts the new instance: serviceStarted is already true, and
        // pageLoadsKey(2) waits for the server's second ssestart.
        service = Robolectric.buildService(ServerSentEventService.class).create().get();
        assertTrue(service.serviceStarted);
        pageLoadsKey(2);
    }

    @Test
    public void debugRegularLogStartsAndStops() throws Exception {
        service = Robolectric.buildService(ServerSentEventService.class).create().get();
        MeetingChatBridge meeting = new MeetingChatBridge(main, PrivlineMainActivity.bridge, "17");
        meeting.setDebugRegularLog("5sec");
        Thread log = service.regularLogThread;
        assertTrue(log.isAlive());
        await(() -> "5sec".equals(meeting.getDebugRegularLogTimeInterval()) ? true : null);
        meeting.setDebugRegularLog("none");
        // Gives the log thread a second to end after "none" before checking that it is gone.
        log.join(1000);
        assertFalse(log.isAlive());
        assertEquals("none", meeting.getDebugRegularLogTimeInterval());
    }
}
