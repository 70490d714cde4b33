/*
 * Drives one meeting's chat history end to end under Robolectric: messages the page reports are
 * written as .eml files in the app's files directory, shown again newest first as the chat is
 * scrolled, deleted singly or all at once, exported encrypted to Downloads and imported through
 * the meeting's file chooser. Background history threads hand scripts to the meeting WebView, so
 * the test idles the main looper, polls for the script it expects and plays the page by answering
 * that script's callback.
 */
package app.meeting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valrono.privline.PrivlineCheckDomain;
import com.valrono.privline.PrivlineMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
    private WebView meetingView;

    private static String message(String id, String body) {
        return "<div class=\"messageContainer\" id=\"" + id + "\" style=\"text-align: left;\"><b>bob</b><p>" + body + "</p></div>";
    }

    private static String read(File file) throws Exception {
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    // Idles the main looper until the meeting page is asked to run a script containing part (the
    // history threads post their scripts); returns the script's callback.
    private ValueCallback<String> awaitScript(String part) throws InterruptedException {
        // Bounded at 500 rounds of 10 ms, about five seconds, so a missing script fails instead of
        // hanging.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(meetingView).getLastEvaluatedJavascript();
            if (script != null && script.contains(part)) return shadowOf(meetingView).getLastEvaluatedJavascriptCallback();
            Thread.sleep(10);
        }
        throw new AssertionError("the page was not asked to run " + part);
    }

    @Test
    public void historyIsWrittenShownAgainDeletedExportedAndImported() throws Exception {
        PrivlineCheckDomain.serverUrl = "https://chat.example";
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        PrivlineMainActivity activity = Robolectric.buildActivity(PrivlineMainActivity.class, new Intent()).setup().get();
        PrivlineMainActivity.bridge.clickMeeting2("7", "alice");
        MeetingChatBridge meeting = (MeetingChatBridge) PrivlineMainActivity.bridge.webViews.get(0);
        meetingView = (WebView) activity.webClient.webView.getChildAt(0);
        // The file name joins privlinechathistory, meeting number 7 and the id of the message's
        // container.
        File text = new File(activity.getFilesDir(), "privlinechathistory7UbobT1000.eml");
        File file = new File(activity.getFilesDir(), "privlinechathistory7UbobT2000.eml");
        String fileData = Base64.getEncoder().encodeToString("file body".getBytes());

        // a chat message and a file message, whose data the page hands over
        meeting.onShowChatMessage("7", message("UbobT1000", "hi"));
        // The chat message is on disk as soon as the call returns, with its HTML body.
        assertTrue(read(text).contains("<p>hi</p>"));
        meeting.onShowFileMessage("7", message("UbobT2000", "file").replace("</div>",
                "<a href=\"blob:https://chat.example/abc\" download=\"my.notes.jpg\">my.notes.jpg</a></div>"));
        // The file message makes the page be asked for the blob's data, with image/jpeg taken from
        // the .jpg name; data handed over as text/plain are still stored under image/jpeg.
        awaitScript("Meeting.getBase64StringFromMeetingBlobUrl(\"blob:https://chat.example/abc\",\"image/jpeg\")");
        meeting.getBase64FromBlobData("data:text/plain;base64," + fileData);
        // The file is written off the calling thread, so the test polls until the base64 body
        // followed by a blank line appears.
        for (int i = 0; i < 500 && !read(file).contains(fileData + "\n\n"); i++) Thread.sleep(10);
        assertTrue(read(file).contains("Content-Type: image/jpeg; name=\"my.notes.jpg\""));
        assertTrue(read(file).contains(fileData + "\n\n"));

        // shown again, newest first, while scrolled away from the top: only the file message
        meeting.onChatAreaScroll(100, 500, 1000);
        meeting.onShowChatHistory("7");
        // The loader asks the page to turn stored data into a new blob URL; the answer comes
        // JSON-quoted, as evaluateJavascript delivers strings, and that URL replaces the old one
        // in the inserted HTML.
        awaitScript("URL.createObjectURL").onReceiveValue("\"blob:https://chat.example/new\"");
        String shown = shadowOf(meetingView).getLastEvaluatedJavascript();
        assertTrue(shown.contains("mI.chatArea.insertAdjacentHTML(\"afterbegin\"") && shown.contains("UbobT2000"));
        assertTrue(shown.contains("blob:https://chat.example/new"));
        // Answering the insert script lets the loader go on; it ends by re-enabling the
        // clear-history button.
        shadowOf(meetingView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        awaitScript("mI.clearHistoryBtn.disabled = false;");
        // Of the two stored messages only the newer was shown, leaving historyIndex at 1; the
        // scroll to 10 below loads the older and brings it to 0.
        assertEquals(1, meeting.historyIndex);
        // scrolled near the top: the older message is loaded
        meeting.onChatAreaScroll(10, 500, 1000);
        awaitScript("UbobT1000").onReceiveValue(null);
        awaitScript("mI.clearHistoryBtn.disabled = false;");
        assertEquals(0, meeting.historyIndex);

        meeting.removeChatHistory("UbobT1000");
        assertFalse(text.exists());
        meeting.exportHistory("pw");
        // Export leaves exactly one encrypted file in Downloads, whose name starts with plchathist
        // and ends in .enc.
        File[] exported = downloads.listFiles((dir, name) -> name.matches("plchathist.*\\.enc"));
        assertEquals(1, exported.length);
        meeting.clearHistory();
        assertFalse(file.exists());

        // the exported file is picked through the meeting's file chooser
        MeetingWebClient chooser = (MeetingWebClient) shadowOf(meetingView).getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        // The chooser gets FileChooserParams whose intent opens any file type; the callback keeps
        // the URIs it is handed.
        chooser.onShowFileChooser(meetingView, uris -> picked[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser starts its picker with its own requestCode, and the activity result is
        // routed back to the chooser's callback as the picked URI.
        assertEquals(chooser.requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported[0])));
        assertEquals(Uri.fromFile(exported[0]), picked[0][0]);
        // Import reads the file picked above; a wrong password only shows a toast and restores
        // nothing.
        meeting.importHistory("wrong");
        assertEquals("file format or password invalid!", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        meeting.importHistory("pw");
        assertEquals("Chat history imported", ShadowToast.getTextOfLatestToast());
        assertTrue(read(file).contains(fileData + "\n\n"));

        // a stored message that is no well-formed XML is left out, and the loading still ends
        meeting.onShowChatMessage("7", message("UbobT3000", "a&nbsp;b"));
        meeting.onChatAreaScroll(100, 500, 1000);
        // The loader runs on its own thread and must finish within five seconds, skipping the bad
        // message, with historyIndex left at 1.
        Thread loader = new Thread(new ChatHistoryLoader(meeting, 1));
        loader.start();
        loader.join(5000);
        assertFalse(loader.isAlive());
        assertEquals(1, meeting.historyIndex);
    }
}
