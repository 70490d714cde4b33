/*
 * Exercises the main activity under Robolectric after activation has left a server URL and key in
 * PrivlineCheckDomain: the main page load and its JavaScript interfaces, permission results,
 * downloads, opening and switching meetings, notification taps, shared content, bells,
 * picture-in-picture, recreation and the crash handler. Meeting WebViews are children of the main
 * WebView and pair by index with the MeetingChatBridge objects in the static bridge's webViews
 * list. Pages never really load, so tests call onPageFinished or the bridge methods a page would
 * call and check the scripts evaluated in return.
 */
package com.valrono.privline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.text.SpannableString;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import app.meeting.CrashHandler;
import app.meeting.MeetingChatBridge;
import app.meeting.WebBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Kept so tests can drive lifecycle steps such as newIntent, recreate, pause and destroy on
     * the running activity.
     */
    private ActivityController<PrivlineMainActivity> controller;
    private PrivlineMainActivity activity;
    private File downloads;

    @Before
    public void setUp() {
        // what activation leaves behind
        PrivlineCheckDomain.serverUrl = "https://chat.example";
        PrivlineCheckDomain.activationKey = "k1";
        // The Downloads and Documents folders must exist before downloads and the crash log are
        // written.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).mkdirs();
        // Declaring picture-in-picture support lets userLeaving put the activity into that mode.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Registers the default ringtone with a 1000 ms duration and no preparation delay, so
        // MediaPlayer.create on it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private PrivlineMainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(PrivlineMainActivity.class, intent).setup();
        // Stores the controller and activity for the helpers below, which always act on the latest
        // start.
        return activity = controller.get();
    }

    private WebView mainView() {
        return activity.webClient.webView;
    }

    private WebView meetingView(int i) {
        return (WebView) mainView().getChildAt(i);
    }

    private MeetingChatBridge meeting(int i) {
        return (MeetingChatBridge) PrivlineMainActivity.bridge.webViews.get(i);
    }

    private static String lastJs(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Notification tap for meeting 3 by user alice, from sender bob, carrying notification id 7;
     * action picks what the tap does.
     */
    private Intent tap(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), PrivlineMainActivity.class).putExtra("meetingnumber", "3")
                .putExtra("username", "alice").putExtra("sendername", "bob").putExtra("action", action).putExtra("notificationID", 7);
    }

    // the WebView's part: the main page has finished loading
    private void mainPageLoaded() {
        // Robolectric loads nothing, so the client's onPageFinished is called by hand with the
        // last requested URL.
        shadowOf(mainView()).getWebViewClient().onPageFinished(mainView(), shadowOf(mainView()).getLastLoadedUrl());
    }

    private void relayout() {
        // A layout pass is queued and the main looper idled so layout listeners run before the
        // test checks scripts.
        mainView().getRootView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test
    public void mainPageLoadsWithInterfacesAndAsksForPermissions() {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://chat.example/?key=k1", shadowOf(mainView()).getLastLoadedUrl());
        assertSame(activity, shadowOf(mainView()).getJavascriptInterface("AndroidMain"));
        assertSame(PrivlineMainActivity.bridge, shadowOf(mainView()).getJavascriptInterface("AndroidUser"));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request uses code 100, which the results below repeat.
        assertEquals(100, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));
        // With one of two permissions denied, the toast names the denied one; a result with every
        // permission granted gives the general toast.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission DENIED for android.permission.RECORD_AUDIO", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("All permissions GRANTED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsGoToDownloadsOnly() throws Exception {
        start(new Intent());
        activity.setDownloadFilename("a.txt");
        activity.downloadBase64FromBlobData("data:text/plain;base64," + b64("hello"));
        assertEquals("hello", Files.readString(new File(downloads, "a.txt").toPath()));
        // A name leading out of Downloads is refused with an IOException, and nothing is written
        // in the parent folder.
        activity.setDownloadFilename("../out.txt");
        assertThrows(java.io.IOException.class, () -> activity.downloadBase64FromBlobData("data:text/plain;base64," + b64("x")));
        assertFalse(new File(downloads.getParentFile(), "out.txt").exists());

        // a blob: download: the page reads the blob and hands it to AndroidMain
        activity.setDownloadFilename("b.txt");
        // The listener answers a blob: download by asking the page to read the blob and pass the
        // result back; the test plays that reply, which is saved under the name set before.
        shadowOf(mainView()).getDownloadListener().onDownloadStart("blob:https://chat.example/42", "", "", "text/plain", 4);
        assertTrue(lastJs(mainView()).contains("'blob:https://chat.example/42'"));
        assertTrue(lastJs(mainView()).contains("AndroidMain.downloadBase64FromBlobData(reader.result)"));
        activity.downloadBase64FromBlobData("data:text/plain;base64," + b64("blob"));
        assertEquals("blob", Files.readString(new File(downloads, "b.txt").toPath()));
    }

    @Test
    public void meetingsOpenShowHideCloseAndAreReleased() {
        start(new Intent());
        WebBridge bridge = PrivlineMainActivity.bridge;
        bridge.clickMeeting2("1", "alice");
        // The meeting URL carries meeting number and user name as query parameters.
        assertEquals("https://chat.example/meeting?meetingnumber=1&username=alice", shadowOf(meetingView(0)).getLastLoadedUrl());
        assertSame(meeting(0), shadowOf(meetingView(0)).getJavascriptInterface("AndroidMeeting"));
        bridge.clickMeeting2("2", "alice");
        assertEquals(View.GONE, meetingView(0).getVisibility());
        // Reopening meeting 1 reuses its WebView: two children remain, the first shown and the
        // second hidden.
        bridge.clickMeeting2("1", "alice");
        assertEquals(2, mainView().getChildCount());
        assertEquals(View.VISIBLE, meetingView(0).getVisibility());
        assertEquals(View.GONE, meetingView(1).getVisibility());
        assertEquals("1", bridge.currentMeeting);

        // the soft keyboard changes the visible height: the chat keeps its distance from the bottom
        meeting(0).scrollRemaining = 42;
        // Shrinking the display changes the visible height, as the soft keyboard would; the page
        // is told to keep 42 from the bottom.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(300);
        relayout();
        assertEquals("mI.goToChatBottomPosition(42)", lastJs(meetingView(0)));
        meeting(0).scrollRemaining = 7;
        // A layout with no height change evaluates nothing new, so the last script still carries
        // 42 rather than 7.
        relayout();
        assertEquals("mI.goToChatBottomPosition(42)", lastJs(meetingView(0)));

        // Going home from either meeting hides all of them and clears currentMeeting.
        meeting(1).switchToHome();
        assertEquals(View.GONE, meetingView(0).getVisibility());
        assertEquals(View.GONE, meetingView(1).getVisibility());
        assertNull(bridge.currentMeeting);
        // Back on the home screen asks every open meeting page to close.
        activity.onBackPressed();
        assertEquals("mI.closeMeeting();", lastJs(meetingView(0)));
        assertEquals("mI.closeMeeting();", lastJs(meetingView(1)));

        // the page's camera and microphone requests are granted
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[][] granted = new String[1][];
        // The chrome client grants the page exactly the resources it asked for.
        shadowOf(meetingView(0)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://chat.example"); }
            public String[] getResources() { return asked; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        });
        assertArrayEquals(asked, granted[0]);

        // Views are taken before destruction so their destroy calls can be checked afterwards.
        WebView main = mainView(), first = meetingView(0);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(shadowOf(main).wasDestroyCalled());
    }

    @Test
    public void notificationTapsOnRunningAndColdStart() {
        start(new Intent());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(activity, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // Three notifications, two tagged for meeting 3 (3 and g3) and one tagged 4; after the tap
        // on meeting 3 only one is left.
        nm.notify("3", 7, notification);
        nm.notify("g3", 8, notification);
        nm.notify("4", 9, notification);
        controller.newIntent(tap("openMeeting"));
        assertEquals(1, shadowOf(nm).size());
        assertEquals("3", PrivlineMainActivity.bridge.currentMeeting);
        assertEquals("https://chat.example/meeting?meetingnumber=3&username=alice", shadowOf(meetingView(0)).getLastLoadedUrl());

        for (String action : new String[]{"acceptCall", "rejectCall"}) {
            // A ringing incoming bell is set up for each round; the tap starts a fresh activity as
            // on a cold start.
            PrivlineMainActivity.incomingBell = MediaPlayer.create(RuntimeEnvironment.getApplication(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            start(tap(action));
            // carried out once the main page is loaded
            assertNotNull(PrivlineMainActivity.incomingBell);
            mainPageLoaded();
            // Once the page is loaded the bell is released and the call is answered or rejected
            // with meeting 3 and sender bob.
            assertNull(PrivlineMainActivity.incomingBell);
            String function = action.equals("acceptCall") ? "clickAcceptCall" : "clickRejectCall";
            assertEquals(function + "(\"3\", \"bob\");", lastJs(mainView()));
        }
    }

    @Test
    public void notificationTapReloadsHiddenMeeting() {
        start(new Intent());
        PrivlineMainActivity.bridge.clickMeeting2("3", "alice");
        meeting(0).switchToHome();
        controller.newIntent(tap("openMeeting"));
        // A tap for a hidden meeting that never reported loading reloads it once and shows it.
        assertEquals(1, shadowOf(meetingView(0)).getReloadInvocations());
        assertEquals(View.VISIBLE, meetingView(0).getVisibility());
        // a loaded meeting is only shown
        meeting(0).loaded = true;
        PrivlineMainActivity.bridge.clickMeeting2("3", "alice");
        assertEquals(1, shadowOf(meetingView(0)).getReloadInvocations());
    }

    @Test
    public void sharedContentReachesTheMeeting() throws Exception {
        start(new Intent());
        WebBridge bridge = PrivlineMainActivity.bridge;
        // Shared text with no meeting open is held as pendingIntent until a meeting is ready.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        assertNotNull(bridge.pendingIntent);
        bridge.clickMeeting2("1", "alice");
        // the meeting page tells it is loaded, from the JavaScript thread
        shadowOf(Looper.getMainLooper()).idle();
        // onMeetingLoaded is called off the main thread, as JavaScript interface calls are; its
        // work is posted and run by runOneTask.
        Thread page = new Thread(() -> meeting(0).onMeetingLoaded("1"));
        page.start();
        page.join(5000);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("mI.pasteFromClipboard();", lastJs(meetingView(0)));
        assertNull(bridge.pendingIntent);
        // The page then pulls the content as JSON with the type and the base64 of the text.
        assertEquals("{\"type\": \"text/plain\", \"data\": \"" + b64("hello") + "\"}", meeting(0).pasteFromClipboard());
        // styled text copied in another app
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("styled", new SpannableString("hi")));
        // Styled clipboard text is sent as its plain characters.
        assertEquals("{\"type\": \"text/plain\", \"data\": \"" + b64("hi") + "\"}", meeting(0).pasteFromClipboard());

        // with a visible meeting a shared file arrives at once
        File file = new File(activity.getFilesDir(), "pic.png");
        Files.writeString(file.toPath(), "PNG");
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        assertEquals("mI.pasteFromClipboard();", lastJs(meetingView(0)));
        // A shared file is read from its URI and also carries its file name.
        assertEquals("{\"type\": \"image/png\", \"filename\": \"pic.png\", \"data\": \"" + b64("PNG") + "\"}", meeting(0).pasteFromClipboard());
    }

    @Test
    public void meetingBellsVibrationNotificationPipAndSettings() throws Exception {
        start(new Intent());
        PrivlineMainActivity.bridge.clickMeeting2("1", "alice");
        MeetingChatBridge meeting = meeting(0);
        meeting.playOutgoingBell();
        assertTrue(meeting.player.isPlaying());
        meeting.stopOutgoingBell();
        assertFalse(meeting.player.isPlaying());
        meeting.vibrateIncomingMessage();
        // An incoming message vibrates for 500 ms.
        assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        meeting.showNotification("m1", "hello", "1", "bob");
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).size());

        // With audio on, leaving the app enters picture-in-picture, and the mode change is passed
        // on to the meeting page.
        meeting.setAudioOn(true);
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("mI.switchPipMode(true);", lastJs(meetingView(0)));

        // The server-sent-event service is created before the debug settings are changed and read
        // back.
        Robolectric.buildService(ServerSentEventService.class).create();
        meeting.setDebugUnknownhostLog("yes");
        assertEquals("yes", meeting.getDebugUnknownhostLog());
        meeting.setDebugRegularLog("30min");
        // The interval setting is applied asynchronously, so the test polls for up to two seconds.
        for (int i = 0; i < 200 && !meeting.getDebugRegularLogTimeInterval().equals("30min"); i++) Thread.sleep(10);
        assertEquals("30min", meeting.getDebugRegularLogTimeInterval());
        meeting.setDebugRegularLog("none");
        // none is accepted, while an interval it does not know throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> meeting.setDebugRegularLog("2min"));
    }

    @Test
    public void openMeetingsComeBackAfterRecreationAndFocusIsTold() {
        start(new Intent());
        // Logging in and opening two meetings, ending on meeting 1, gives recreation something to
        // restore.
        PrivlineMainActivity.bridge.onUserLoggedIn("alice");
        PrivlineMainActivity.bridge.clickMeeting2("1", "alice");
        PrivlineMainActivity.bridge.clickMeeting2("2", "alice");
        PrivlineMainActivity.bridge.clickMeeting2("1", "alice");
        controller.recreate();
        activity = controller.get();
        // After recreation the meetings wait for the main page: none are attached until it reports
        // loaded, then both return with visibility, current meeting and URLs kept.
        assertEquals(0, mainView().getChildCount());
        mainPageLoaded();
        assertEquals(2, mainView().getChildCount());
        assertEquals(View.VISIBLE, meetingView(0).getVisibility());
        assertEquals(View.GONE, meetingView(1).getVisibility());
        assertEquals("1", PrivlineMainActivity.bridge.currentMeeting);
        assertEquals("https://chat.example/meeting?meetingnumber=2&username=alice", shadowOf(meetingView(1)).getLastLoadedUrl());

        // Pausing tells the main page and every meeting page that the app lost focus; resuming
        // tells the main page it has it again.
        controller.pause();
        assertEquals("changeAppFocus(false);", lastJs(mainView()));
        assertEquals("mI.changeAppFocus(false);", lastJs(meetingView(1)));
        controller.resume();
        assertEquals("changeAppFocus(true);", lastJs(mainView()));
    }

    @Test
    public void crashIsLoggedAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is the default while CrashHandler is built and called, so the crash
        // handed on can be caught; the old default is restored before any assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        RuntimeException crash = new RuntimeException("boom42");
        new CrashHandler().uncaughtException(Thread.currentThread(), crash);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertSame(crash, handedOn[0]);
        // The crash message is written into privline.txt in the public Documents folder.
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "privline.txt");
        assertTrue(Files.readString(log.toPath()).contains("boom42"));
    }
}
