/*
 * Connects one meeting's chat page in a WebView to Android storage, media and system services, in
 * both directions. The page calls the @JavascriptInterface methods to save each shown message as
 * an .eml file in app storage, to remove or clear those files, to export and import them as an
 * encrypted zip, to download blobs, to read the clipboard, and to drive the bell, vibration,
 * notifications and debug log settings. Java sends content back by building JavaScript source and
 * handing it to runScript, which runs it on the UI thread. Saved history is loaded back by
 * loadChatHistory on a background thread started from scroll events or onShowChatHistory. That
 * thread shares the public scroll, touch and index fields with the page callbacks, waits on
 * scriptLock until each injected message reports scriptDone, and waits on scrollLock while the
 * user is touching the chat area.
 */
package app.meeting;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.valrono.privline.PrivlineMainActivity;

import notification.NotificationHelper;
import prefs.PrefKey;
import ui.UiTask;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance serves a single meeting, set by meetingId. Its public fields are read and written
 * by helper tasks and callbacks that are given this instance, such as UiTask, ChatHistoryLoader,
 * InsertHtmlCallback and ChatHistoryEmlWriter.
 */
public final class MeetingChatBridge {

    // Meeting context

    public final Context context;
    /**
     * Supplies the local userName that decides which message buttons appear, the pendingIntent
     * handled on load, and currentMeeting, which switchToHome clears. It is also passed to
     * findWebView to pick this meeting's WebView.
     */
    public final WebBridge listener;
    /**
     * Forms part of the history file names that listHistoryFiles, deleteHistoryFiles and
     * removeChatHistory match. A file is only found as this meeting's history when the clientId
     * used by saveChatMessage equals this value.
     */
    public final String meetingId;
    // End Meeting context


    // Chat bridging state

    public boolean busy;
    /**
     * Raw map from a blob URL (filled in showMessage) or an original download link (filled in
     * saveChatMessage) to the file name from that link's download attribute.
     */
    public final HashMap downloadNames = new HashMap<>();
    /**
     * Last base64 data URL handed in by getBase64FromBlobData. A reader waits on blobLock and
     * picks it up after the notify.
     */
    public String blobData;
    /**
     * Notified once at the end of construction, after busy has been cleared. A thread waiting on
     * it is woken then, but a notify sent while nobody waits is lost.
     */
    public final Object startLock = new Object();
    /**
     * Monitor that getBase64FromBlobData notifies once blobData has been set.
     */
    public final Object blobLock = new Object();
    /**
     * Monitor that pairs with scriptDone. loadChatHistory waits on it after each message it
     * injects, so history messages go into the page one at a time.
     */
    public final Object scriptLock = new Object();
    /**
     * Monitor that loadChatHistory waits on while touching is true. onChatAreaScrollend notifies
     * it when the touch scroll ends.
     */
    public final Object scrollLock = new Object();
    /**
     * Reset to false before each history message is shown, and set to true, with a notify on
     * scriptLock, once that message is finished or cannot be shown. The loader only goes on once
     * it is true.
     */
    public boolean scriptDone;
    // End Chat bridging state


    // PrivlineAndroidMeeting state
    
    public boolean audioOn = false;
    public boolean videoOn = false;
    /**
     * Peer count reported by the page through setNoPeerConnections. This class only stores it.
     */
    public int noPeerConnections = 0;
    /**
     * Looping ringtone player created by playOutgoingBell. It is released only when a new bell
     * replaces it. stopOutgoingBell only stops it.
     */
    public MediaPlayer player;
    /**
     * Latest scrollTop of the chat area. loadChatHistory stops after a file once this value is
     * above 50, and onChatAreaScroll only starts a loader when it is 50 or less.
     */
    public int scrollOffset = 0;
    /**
     * Distance from the bottom of the chat area, computed as scrollHeight minus clientHeight minus
     * scrollTop, and updated only during touch scrolling. For example, 2000 - 800 - 1000 gives
     * 200.
     */
    public int scrollRemaining = 0;
    /**
     * True between a touchmove and the following scrollend. While it is true the history loader
     * pauses after each file. loadChatHistory clears it at its start so that an earlier touch does
     * not block the first file.
     */
    public boolean touching = false;
    // End PrivlineAndroidMeeting state


    // Import/export state

    public java.util.ArrayList historyFiles;
    /**
     * Position in historyFiles of the file the loader handled last. The loader walks down from
     * here toward 0. A value of -1 means no history is left, and clearHistory resets it to that.
     * onChatAreaScroll only starts loading while the value is above 0.
     */
    public int historyIndex = -1;
    /**
     * Content URI read by importHistory. It must be set before the page calls importHistory,
     * because it is passed unchecked to openInputStream.
     */
    public Uri importUri = null;
    // End Import/export state


    // Load chat history state

    public boolean loaded = false;
    /**
     * True while loadChatHistory runs. onChatAreaScroll checks it so that scroll events do not
     * start a second loader during a load.
     */
    public boolean loadingHistory = false;
    // End Load chat history state


    // Encryption state

    public final byte[] iv = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F};
    // End Encryption state


    // Constructor

    public MeetingChatBridge(final Activity context, final WebBridge listener, final String meetingId) {
        this.context = context;
        this.listener = listener;
        this.meetingId = meetingId;

        // busy is cleared before startLock is notified, so a thread woken by the notify already
        // sees false.
        busy = false;
        // notify must be called while holding the monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (startLock) {
            startLock.notify();
        }
    }

    /**
     * Rewrites HTML void tags into XML form so that showMessage's DOM parser accepts them. For
     * example, <br> becomes <br />, and <img src="a"> becomes <img src="a" />. A tag already
     * ending in a slash, such as <br/>, is left as it is.
     */
    public static String closeVoidTags(String htmlMessage) {
        // Closes img/br tags (<img ...> or <br> becomes <img ... /> or <br />) so the message can be parsed as XML
        String regex = "<(img|br)(.*?)>"; // all img/br tags
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(htmlMessage);

        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String htmlTag = m.group(1);
            String htmlTagContent = m.group(2);
            // Group 2 holds everything between the tag name and the first following '>'. Only tags
            // whose content does not end in '/' are rewritten.
            if (htmlTagContent.length() == 0 || (htmlTagContent.length() > 0 && htmlTagContent.charAt(htmlTagContent.length()-1) != '/')) {
                // A match that is not rewritten is still copied unchanged, because the next
                // appendReplacement or appendTail copies from the last append position.
                m.appendReplacement(sb, "<" + htmlTag + htmlTagContent + " />");
            }
        }
        // Copies the text after the last match, so a message with no img or br tags is returned
        // unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Finds the first index at or after offset where the bytes of str occur, considering only
     * stream[0..streamSize) and not the whole array, or returns -1. For example, in "ab\ncd" with
     * str "\n", offset 0 and streamSize 5, the result is 2. An empty str returns offset.
     * parseEmlParts relies on the streamSize bound to keep each search inside one section.
     */
    public static int indexOfBytes(byte[] stream, byte[] str, int offset, int streamSize) {
        // An offset beyond the end means there is nothing left to search.
        if (offset > streamSize) {
            return -1;
        }
        // Too few bytes remain for str to fit, so -1 is returned before the loop. This also keeps
        // stream[i + j] inside the searched range.
        if (streamSize - offset < str.length) {
            return -1;
        }
        // The last start tried is streamSize - str.length, the final position where all of str
        // still fits.
        for (int i = offset; i < streamSize - str.length + 1; i++) {
            boolean foundStr = true;
            for (int j = 0; j < str.length; j++) {
                if (stream[i + j] != str[j]) {
                    foundStr = false;
                    break;
                }
            }
            if (foundStr) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses one history file into a flat array of part records: "message" followed by the html,
     * or "file" followed by mimetype, filename, content id and base64 data. The file is split at
     * the first boundary line into at most two sections. Header values are found by byte search
     * limited to the current section. A section whose Content-Type is missing or cannot be read
     * adds nothing.
     */
    public static String[] parseEmlParts(File privlineChatHistoryFile) throws IOException {

        ArrayList foundParts = new ArrayList();

        DataInputStream dataStream = new DataInputStream(new FileInputStream(privlineChatHistoryFile));
        // The whole file is read into one array whose size is taken from available(). An empty
        // file skips parsing and gives an empty array.
        int dataStreamSize = dataStream.available();
        if (dataStreamSize > 0) {
            final byte[] dataBytes = new byte[dataStreamSize];
            dataStream.read(dataBytes);

            final String contentTypeStartStr = "Content-Type: ";
            final String contentTypeEndStr = "\n";
            final String contentTypeTextHtml = "text/html; charset=\"utf-8\"";

            int headerIndexStart = 0;
            int headerIndexEnd = dataStreamSize;
            // The first section ends at the boundary line. If there is no boundary, the whole file
            // is one section and the loop runs only once.
            headerIndexEnd = indexOfBytes(dataBytes, "------=boundary123456789\n".getBytes(), headerIndexStart, headerIndexEnd);
            if (headerIndexEnd <= -1) headerIndexEnd = dataStreamSize;
            do {
                // Content-Type
                int contentTypeContentIndexStart = indexOfBytes(dataBytes, contentTypeStartStr.getBytes(), headerIndexStart, headerIndexEnd);
                int contentTypeContentIndexEnd = -1;
                if (contentTypeContentIndexStart != -1) {
                    contentTypeContentIndexEnd = indexOfBytes(dataBytes, contentTypeEndStr.getBytes(), contentTypeContentIndexStart+contentTypeStartStr.length()+1, headerIndexEnd);
                }
                String contentTypeContent = null; // e.g. "text/html; charset=\"utf-8\"" or "image/png; name=\"x.png\""
                if (contentTypeContentIndexStart > -1 && contentTypeContentIndexEnd > -1) {
                    contentTypeContent = new String(Arrays.copyOfRange(dataBytes, contentTypeContentIndexStart + contentTypeStartStr.length(), contentTypeContentIndexEnd));
                }
                Log.d("PrivlineAndroidMeeting", privlineChatHistoryFile.getName()+":contentTypeContent: "+contentTypeContent);
                // Only the exact text-message header that saveChatMessage writes selects the
                // message branch. Any other readable Content-Type is handled as an attachment
                // section.
                if (contentTypeContent != null && contentTypeContent.equals(contentTypeTextHtml)) {

                    // Content-Transfer-Encoding: quoted-printable
                    String contentTransferEncodingStartStr = "Content-Transfer-Encoding: quoted-printable\n";
                    // The transfer-encoding line is matched together with its newline. The value
                    // read after it is therefore the next line, which holds the message body
                    // written by saveChatMessage.
                    int contentTransferEncodingContentIndexStart = indexOfBytes(dataBytes, contentTransferEncodingStartStr.getBytes(), headerIndexStart, headerIndexEnd);
                    int contentTransferEncodingContentIndexEnd = -1;
                    if (contentTransferEncodingContentIndexStart != -1) {
                        contentTransferEncodingContentIndexEnd = indexOfBytes(dataBytes, contentTypeEndStr.getBytes(), contentTransferEncodingContentIndexStart + contentTransferEncodingStartStr.length() + 1, headerIndexEnd);
                    }
                    String contentTransferEncodingContent = null;
                    if (contentTransferEncodingContentIndexStart > -1 && contentTransferEncodingContentIndexEnd > -1) {
                        contentTransferEncodingContent = new String(Arrays.copyOfRange(dataBytes, contentTransferEncodingContentIndexStart + contentTransferEncodingStartStr.length(), contentTransferEncodingContentIndexEnd));
                    }
                    Log.d("PrivlineAndroidMeeting", privlineChatHistoryFile.getName()+":content: "+contentTransferEncodingContent);
                    if (contentTransferEncodingContent != null) {
                        // The greedy match keeps everything from the first "<div" to the last
                        // "</div>" on that line and drops any text around it. For example, x<div
                        // a>b</div>y gives <div a>b</div>. If the line has no div, no message is
                        // added.
                        Pattern p = Pattern.compile("<div(.*)</div>");
                        Matcher m = p.matcher(contentTransferEncodingContent);
                        if (m.find()) {
                            String htmlmessage = "<div" + m.group(1) + "</div>";
                            Log.d("PrivlineAndroidMeeting", privlineChatHistoryFile.getName()+":div: "+htmlmessage);
                            foundParts.add("message");
                            foundParts.add(htmlmessage);
                        }
                    }

                } else if (contentTypeContent != null) {
                    // File

                    // Contentmimetype + name
                    String mimetypeStartStr = "Content-Type: ";
                    // The MIME type lies between "Content-Type: " and "; name=\"", and the file
                    // name lies between that marker and the closing quote with its newline. If any
                    // of the three markers is missing, both values stay empty strings.
                    int mimetypeIndexStart = indexOfBytes(dataBytes, mimetypeStartStr.getBytes(), headerIndexStart, headerIndexEnd);
                    int mimetypeIndexEnd = -1;
                    if (mimetypeIndexStart != -1 )
                        mimetypeIndexEnd = indexOfBytes(dataBytes, "; name=\"".getBytes(), mimetypeIndexStart+mimetypeStartStr.length()+1, headerIndexEnd);
                    int filenameIndexEnd = -1;
                    if (mimetypeIndexEnd != -1) {
                        filenameIndexEnd = indexOfBytes(dataBytes, "\"\n".getBytes(), mimetypeIndexEnd + "; name=\"".length() + 1, headerIndexEnd);
                    }
                    String mimetype = "";
                    String filename = "";
                    if (mimetypeIndexStart > -1 && mimetypeIndexEnd > -1 && filenameIndexEnd > -1) {
                        mimetype = new String(Arrays.copyOfRange(dataBytes, mimetypeIndexStart+mimetypeStartStr.length(), mimetypeIndexEnd));
                        filename = new String(Arrays.copyOfRange(dataBytes, mimetypeIndexEnd + "; name=\"".length(), filenameIndexEnd));
                    }
                    Log.d("PrivlineAndroidMeeting", privlineChatHistoryFile.getName()+":mimetype: "+mimetype);
                    Log.d("PrivlineAndroidMeeting", privlineChatHistoryFile.getName()+":filename: "+filename);

                    // Content-ID
                    String cidStartStr = "Content-ID: <";
                    // The Content-ID is the text between "<" and ">\n". It is returned as the
                    // part's cid, which HTML written with cid: references can point to.
                    int cidIndexStart = indexOfBytes(dataBytes, cidStartStr.getBytes(), headerIndexStart, headerIndexEnd);
                    int cidIndexEnd = -1;
                    if (cidIndexStart != -1) {
                        cidIndexEnd = indexOfBytes(dataBytes, ">\n".getBytes(), cidIndexStart + cidStartStr.length() + 1, headerIndexEnd);
                    }
                    String cid = "";
                    if (cidIndexStart > -1 && cidIndexEnd > -1) {
                        cid = new String(Arrays.copyOfRange(dataBytes, cidIndexStart + cidStartStr.length(), cidIndexEnd));
                    }
                    Log.d("PrivlineAndroidMeeting", privlineChatHistoryFile.getName()+":cid: "+cid);

                    // Content-Disposition: inline ; filename="   "\n\n    XXXXXXXXXX\n                    or
                    // Content-Disposition: attachment ; filename="   "\n\n    XXXXXXXXXX\n\n
                    String contentDispActualStartStr1 = "Content-Disposition: ";
                    String contentDispActualStartStr2 = "inline";
                    String contentDispActualEndStr2 = "; filename=\"";
                    String contentDispActualEndStr2b = "\"\n\n";
                    String contentDispActualStartStr3 = "attachment";
                    String contentDispActualEndStr3 = "; filename=\"";
                    String contentDispActualEndStr3b = "\"\n\n";
                    // "inline" and "attachment" are both searched for after "Content-Disposition:
                    // ". When both are found, the attachment indices are assigned last and decide
                    // the base64 start.
                    int contentDispActualIndexStart1 = indexOfBytes(dataBytes, contentDispActualStartStr1.getBytes(), headerIndexStart, headerIndexEnd);
                    int contentDispActualIndexStart2 = -1;
                    if (contentDispActualIndexStart1 != -1 )
                        contentDispActualIndexStart2 = indexOfBytes(dataBytes, contentDispActualStartStr2.getBytes(), contentDispActualIndexStart1+contentDispActualStartStr1.length(), headerIndexEnd);
                    int contentDispActualIndexStart3 = contentDispActualIndexStart1 == -1 ? -1 : indexOfBytes(dataBytes, contentDispActualStartStr3.getBytes(), contentDispActualIndexStart1+contentDispActualStartStr1.length(), headerIndexEnd);
                    int contentDispActualIndexEnd2 = -1;
                    int contentDispActualIndexEnd3 = -1;
                    int contentDispActualStartStr4DataIndexStart = -1;
                    boolean parsedEndStr2 = false;
                    boolean parsedEndStr3 = false;
                    // The closing quote followed by a blank line marks where the base64 body
                    // begins. The body then runs to the next newline.
                    if (contentDispActualIndexStart2 > -1) {
                        contentDispActualIndexEnd2 = indexOfBytes(dataBytes, contentDispActualEndStr2.getBytes(), contentDispActualIndexStart2 + contentDispActualStartStr2.length(), headerIndexEnd);
                        if (contentDispActualIndexEnd2 > -1) {
                            contentDispActualStartStr4DataIndexStart = indexOfBytes(dataBytes, contentDispActualEndStr2b.getBytes(), contentDispActualIndexEnd2 + contentDispActualEndStr2.length(), headerIndexEnd);
                            parsedEndStr2 = true;
                        }
                    }
                    if (contentDispActualIndexStart3 > -1) {
                        contentDispActualIndexEnd3 = indexOfBytes(dataBytes, contentDispActualEndStr3.getBytes(), contentDispActualIndexStart3+contentDispActualStartStr3.length(), headerIndexEnd);
                        if (contentDispActualIndexEnd3 > -1) {
                            contentDispActualStartStr4DataIndexStart = indexOfBytes(dataBytes, contentDispActualEndStr3b.getBytes(), contentDispActualIndexEnd3+contentDispActualEndStr3.length(), headerIndexEnd);
                            parsedEndStr3 = true;
                        }
                    }

                    int contentDispActualStartStr4DataIndexEnd = -1;
                    if (contentDispActualStartStr4DataIndexStart > -1) {
                        contentDispActualStartStr4DataIndexEnd = indexOfBytes(dataBytes, "\n".getBytes(), contentDispActualStartStr4DataIndexStart+contentDispActualEndStr2b.length(), headerIndexEnd);
                    }

                    String contentDisp = "";
                    String dispositionFilename = "";
                    String base64Data = "";
                    // The disposition text and its file name are only parsed here when every
                    // marker was found. They are used only in the log lines below, while the
                    // returned record uses the Content-Type name and the Content-ID.
                    if (contentDispActualIndexStart1 > -1 && ((contentDispActualIndexStart2 > -1 && parsedEndStr2) || (contentDispActualIndexStart3 > -1 && parsedEndStr3)) &&
                            contentDispActualStartStr4DataIndexStart > -1 && contentDispActualStartStr4DataIndexEnd > -1) {
                        byte[] contentDispBytes = (contentDispActualIndexStart2 > -1) ? Arrays.copyOfRange(dataBytes, contentDispActualIndexStart1+contentDispActualStartStr1.length(), contentDispActualIndexEnd2) : null;
                        if (contentDispActualIndexStart3 > -1) {
                            contentDispBytes = Arrays.copyOfRange(dataBytes, contentDispActualIndexStart1+contentDispActualStartStr1.length(), contentDispActualIndexEnd3);
                        }
                        contentDisp = new String(contentDispBytes);
                        if (contentDispActualIndexEnd2 > -1) {
                            contentDispBytes = Arrays.copyOfRange(dataBytes, contentDispActualIndexStart2 + contentDispActualStartStr2.length() + contentDispActualEndStr2.length(), contentDispActualStartStr4DataIndexStart);
                        }
                        if (contentDispActualIndexEnd3 > -1) {
                            contentDispBytes = Arrays.copyOfRange(dataBytes, contentDispActualIndexStart3 + contentDispActualStartStr3.length() + contentDispActualEndStr3.length(), contentDispActualStartStr4DataIndexStart);
                        }
                        dispositionFilename = new String(contentDispBytes);
                        // The base64 body starts after the quote and two newlines, so its first
                        // byte is the first byte of the encoded data.
                        base64Data = new String(Arrays.copyOfRange(dataBytes, contentDispActualStartStr4DataIndexStart + contentDispActualEndStr2b.length(), contentDispActualStartStr4DataIndexEnd));
                    }
                    Log.d("PrivlineAndroidMeeting", privlineChatHistoryFile.getName()+":contentDisp: "+contentDisp);
                    Log.d("PrivlineAndroidMeeting", privlineChatHistoryFile.getName()+":filen: "+dispositionFilename);
                    Log.d("PrivlineAndroidMeeting", privlineChatHistoryFile.getName()+":base64data.size: "+base64Data.length());
                    // A file record always adds five entries, even when every field is an empty
                    // string, so callers can step through fixed offsets.
                    foundParts.add("file");
                    foundParts.add(mimetype);
                    foundParts.add(filename);
                    foundParts.add(cid);
                    foundParts.add(base64Data);
                }
                // When the current section already reaches the end of the file, parsing stops.
                // Together with the reset below, this means the loop runs at most twice.
                if (headerIndexEnd == dataStreamSize) {
                    break;
                }
                // the rest after the first boundary is read as one part
                headerIndexStart = headerIndexEnd+"------=boundary123456789\n".length();
                headerIndexEnd = dataStreamSize;
            } while (true);
        }
        dataStream.close();

        return (String[]) foundParts.toArray(new String[foundParts.size()]);
    }

    /**
     * Deletes every file in dir whose name contains privlinechathistory, then meetingId, then U,
     * any text, T, any text and .eml. find() matches anywhere in the name, not only the whole
     * name. The pattern is compiled again for every file.
     */
    public static void deleteHistoryFiles(File dir, String meetingId) {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            Pattern patternEmlFile = Pattern.compile("privlinechathistory" + meetingId + "U.*?T.*?\\.eml");
            Matcher matcherEmlFile = patternEmlFile.matcher(files[i].getName());
            if (matcherEmlFile.find()) {
                new File(dir, files[i].getName()).delete();
            }
        }
    }

    /**
     * Runs script in this meeting's WebView through a UiTask (mode 2) handed to runOnUiThread.
     * From a background thread the task is queued and this method returns before the script has
     * run, so any result only arrives through scriptFinish.
     */
    public final void runScript(String script, ValueCallback scriptFinish) {
        // Looks up the WebView for this listener and meeting, starting from the main activity's
        // WebView. The cast requires context to be a PrivlineMainActivity.
        WebView webView = PrivlineMainActivity.findWebView(((PrivlineMainActivity) context).webClient.webView, listener, meetingId);
        ((Activity) context).runOnUiThread(new UiTask(this, webView, script, scriptFinish, 2));
    }

    /**
     * Builds one JavaScript program that inserts msgHtml into the chat area at position
     * ("afterbegin" for history), removes its placeholder button_transparent elements, and
     * attaches action buttons and zoom/close handlers. The values are placed inside double-quoted
     * JavaScript literals, so callers pass them already escaped. The script runs with a
     * ScrollToBottomCallback.
     */
    public final void insertMessageHtml(final String filename, final String contentType, final String base64Data, final boolean withBlob, final String position, final String senderId, final String encodedData, final String msgIndicatorId, final String msgHtml) {
        try {
            String buttonsJS =
                "mI.chatArea.insertAdjacentHTML(\"" + position + "\", \"" + msgHtml + "\");";
            buttonsJS +=
                "var innerDiv = document.getElementById(\"" + msgIndicatorId + "\");";
            buttonsJS +=
                "var button_transparent = innerDiv.getElementsByTagName(\"button_transparent\");";
            buttonsJS +=
                "var button_transparent_length = button_transparent.length;";
            // The length is saved first and element [0] is removed each time, because
            // getElementsByTagName returns a live collection that shrinks after every removal.
            buttonsJS +=
                    "for(let i = 0; i < button_transparent_length; i++) {";
            buttonsJS +=
                "    button_transparent[0].remove();";
            buttonsJS +=
                    "}";
            buttonsJS +=
                "var msgType = Meeting.getMessageType(\"" + msgHtml + "\");";
            buttonsJS +=
                "var msgNotYetSentout = Meeting.messageNotYetSentOut(\"" + msgHtml + "\");";
            // Messages sent by the local user get resend, reply, edit, recall and remove buttons.
            // Other users' messages only get reply and remove.
            if (senderId.equals(listener.userName)) {
                buttonsJS +=
                    "if(msgType==\"chat\") {";
                buttonsJS +=
                    "     mI.appendButtonResend(innerDiv, \"" + senderId + "\", \"" + encodedData + "\", null, msgNotYetSentout?null:1, null);";
                buttonsJS +=
                    "     mI.appendButtonReply(innerDiv, \"" + senderId + "\", \"" + encodedData + "\", null);";
                buttonsJS +=
                    "     mI.appendButtonEdit(innerDiv, \"" + senderId + "\", \"" + encodedData + "\", null);";
                buttonsJS +=
                    "     mI.appendButtonRecall(innerDiv, \"" + senderId + "\", \"" + encodedData + "\", null);";
                buttonsJS +=
                    "     mI.appendButtonRemove(innerDiv, \"" + senderId + "\", \"" + encodedData + "\", null);";
                buttonsJS +=
                    "} else if(msgType==\"image\" || msgType==\"file\") {";
                buttonsJS +=
                    "     var button_resend = mI.appendButtonResend(innerDiv, \"" + senderId + "\", null, null, msgNotYetSentout?null:1, null);";
                buttonsJS +=
                    "     button_resend.addEventListener('click', function() {";
                // With withBlob set, the whole base64 payload is built into the click handlers so
                // that a Blob can be rebuilt for resend or edit. Without it, clicking only shows
                // an alert, which keeps the large string out of the script.
                if (withBlob) {
                    buttonsJS +=
                        "     var blob = b64toBlob(\"" + base64Data + "\", \"" + contentType + "\"); blob.name = \"" + filename + "\";";
                    buttonsJS +=
                        "     that.resendFileMessage(\"" + senderId + "\",blob,innerDiv.id);";
                } else {
                    buttonsJS +=
                        "     alert ('no enough memory to show blob');";
                }
                buttonsJS +=
                    "     }, false);";
                buttonsJS +=
                    "     mI.appendButtonReply(innerDiv, \"" + senderId + "\", null, \"\");";
                buttonsJS +=
                    "     var button_edit = mI.appendButtonEdit(innerDiv, \"" + senderId + "\", null, null);";
                buttonsJS +=
                    "     button_edit.addEventListener('click', function() {";
                if (withBlob) {
                    buttonsJS +=
                        "     var blob = b64toBlob(\"" + base64Data + "\", \"" + contentType + "\"); blob.name = \"" + filename + "\";";
                    buttonsJS +=
                        "     that.editFileMessage(\"" + senderId + "\",blob,innerDiv.id);";
                } else {
                    buttonsJS +=
                        "     alert ('no enough memory to show blob');";
                }
                buttonsJS +=
                    "     }, false);";
                buttonsJS +=
                    "     mI.appendButtonRecall(innerDiv, \"" + senderId + "\", null, \"" + filename + "\");";
                buttonsJS +=
                    "     mI.appendButtonRemove(innerDiv, \"" + senderId + "\", null, \"" + filename + "\");";
                buttonsJS +=
                    "}";
            } else {
                buttonsJS +=
                    "if(msgType==\"chat\") {";
                buttonsJS +=
                    "     mI.appendButtonReply(innerDiv, \"" + senderId + "\", \"" + encodedData + "\", null);";
                buttonsJS +=
                    "     mI.appendButtonRemove(innerDiv, \"" + senderId + "\", \"" + encodedData + "\", null);";
                buttonsJS +=
                    "} else if(msgType==\"image\" || msgType==\"file\") {";
                buttonsJS +=
                    "     mI.appendButtonReply(innerDiv, \"" + senderId + "\", null, \"\");";
                buttonsJS +=
                    "     mI.appendButtonRemove(innerDiv, \"" + senderId + "\", null, \"" + filename + "\");";
                buttonsJS +=
                    "}";
            }
            buttonsJS +=
                 "var zoominBtn = innerDiv.getElementsByClassName(\"bi bi-zoom-in\")[0];";
            buttonsJS +=
                "if(zoominBtn) {";
            // Opening the zoom view shows the message's modal and resizes the second img or video
            // element inside the message, using Meeting.calcResize with the media's natural size.
            // A double-click on the modal hides it again.
            buttonsJS +=
                "     zoominBtn.addEventListener('click', function() {" +
                "           var innerDiv2 = document.getElementById(\"" + msgIndicatorId + "\");" +
                "           var imgModal = innerDiv2.getElementsByClassName(\"modal\")[0];" +
                "           var imgModalHeader = innerDiv2.getElementsByClassName(\"modal-header\")[0];" +
                "           var imgModalBody = innerDiv2.getElementsByClassName(\"modal-body\")[0];" +
                "           var imgModalFooter = innerDiv2.getElementsByClassName(\"modal-footer\")[0];" +
                "           var imgOrig = innerDiv2.getElementsByTagName(\"img\")[1];" +
                "           var videoOrig = innerDiv2.getElementsByTagName(\"video\")[1];" +
                "           imgModal.style.display = \"block\";" +
                "           imgModal.addEventListener('dblclick', function() {" +
                "               imgModal.style.display = \"none\";" +
                "           }, false);" +
                "           if(imgOrig) {" +
                "               var resize = Meeting.calcResize(imgModalHeader, imgModalBody, imgModalFooter, {naturalWidth: imgOrig.naturalWidth, naturalHeight: imgOrig.naturalHeight});" +
                "               imgOrig.width = resize.width;" +
                "               imgOrig.height = resize.height;" +
                "           } else if(videoOrig) {" +
                "               var resize = Meeting.calcResize(imgModalHeader, imgModalBody, imgModalFooter, {naturalWidth: videoOrig.videoWidth, naturalHeight: videoOrig.videoHeight});" +
                "               videoOrig.width = resize.width;" +
                "               videoOrig.height = resize.height;" +
                "           }" +
                "       }, false);";
            buttonsJS +=
                    "}";
            // The close button hides the same modal that the zoom button opened, found again
            // through msgIndicatorId.
            buttonsJS +=
                 "var closeBtn = innerDiv.getElementsByClassName(\"close\")[0];";
            buttonsJS +=
                "if(closeBtn) {";
            buttonsJS +=
                "     closeBtn.addEventListener('click', function() {" +
                "           var innerDiv2 = document.getElementById(\"" + msgIndicatorId + "\");" +
                "           var imgModal = innerDiv2.getElementsByClassName(\"modal\")[0];" +
                "           imgModal.style.display = \"none\";" +
                "       }, false);";
            buttonsJS +=
                "}";
            // The ScrollToBottomCallback is handed 0 and this bridge and receives the script's
            // result once it has run.
            runScript(buttonsJS, new ScrollToBottomCallback(0, this));
        } catch (OutOfMemoryError e) {
            // Building the script can run out of memory when base64Data is large. The user is told
            // through an OutOfMemoryToast (mode 1), and the message is inserted again with
            // withBlob false, so the payload is not placed into the script.
            e.printStackTrace();
            ((Activity) context).runOnUiThread(new OutOfMemoryToast(this, 1));
            // retry without the blob data
            insertMessageHtml(filename, contentType, base64Data, false, position, senderId, encodedData, msgIndicatorId, msgHtml);
            return;
        }
    }

    /**
     * Clears this meeting's saved history. It shows a toast, deletes the meeting's .eml files from
     * app storage, and empties the in-memory list. Setting the index to -1 stops onChatAreaScroll
     * from starting more loads.
     */
    @JavascriptInterface
    public void clearHistory() {
        Log.i("PrivlineMainActivity", "clearHistory");
        WebBridge webBridge = PrivlineMainActivity.bridge;
        Toast.makeText(context, "Chat history cleared", Toast.LENGTH_SHORT).show();
        // Uses the same folder and name pattern as listHistoryFiles, so exactly the files it would
        // list are deleted.
        deleteHistoryFiles(context.getApplicationContext().getFilesDir(), meetingId);
        historyFiles.clear();
        historyIndex = -1;
    }

    /**
     * Asks the page to turn a blob URL into base64. The script's own value is dropped (null
     * callback), so the data has to come back through a separate call into this bridge, such as
     * getBase64FromBlobData.
     */
    public final void requestBlobBase64(String blobUrl, String contentType) {
        runScript("Meeting.getBase64StringFromMeetingBlobUrl(\"" + blobUrl + "\",\"" + contentType + "\")", null);
    }

    @JavascriptInterface
    public void downloadBase64FromBlobData(String base64WithContentType, String filename) {
        // stores the file in the public downloads folder
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File privlineFiletoDownload = new File(downloadsDir + "/" + filename);
        // Removes a data-URL prefix before decoding. For example, data:image/png;base64,AAAA
        // becomes AAAA. Input without the prefix is left unchanged. Invalid base64 throws
        // IllegalArgumentException from decode, outside the try below.
        String base64 = base64WithContentType.replaceFirst("^data:.*?;base64,", "");
        byte[] decodedData = Base64.getDecoder().decode(base64);
        try {
            // Compares canonical paths so that a name which resolves outside Downloads, such as
            // ../x, is rejected before anything is written.
            if (!privlineFiletoDownload.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator)) {
                throw new IOException("File is outside of the downloads folder: " + filename);
            }
            // The second argument false means an existing file with the same name is overwritten,
            // not appended to.
            FileOutputStream fileOutputStream = new FileOutputStream(privlineFiletoDownload, false);
            fileOutputStream.write(decodedData);
            fileOutputStream.flush();
            fileOutputStream.close();
            if (privlineFiletoDownload.exists()) {
                Toast.makeText(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+filename, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Log.w("downloadBase64FromBlobData", e.toString());
            Toast.makeText(context, "Failed: "+e.getCause(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns this meeting's history files ordered by the number after T in their names, using
     * LongIndexComparator on those numbers. A first pass counts matching names to size three
     * parallel arrays, and a second pass fills them.
     */
    public final java.util.ArrayList listHistoryFiles() {
        File dir = context.getApplicationContext().getFilesDir();
        File[] files = dir.listFiles();

        int nbrHistoryFiles = 0;
        for (int i = 0; i < files.length; i++) {
            Pattern patternEmlFile = Pattern.compile("privlinechathistory" + meetingId + "U.*?T.*?\\.eml");
            Matcher matcherEmlFile = patternEmlFile.matcher(files[i].getName());
            if (matcherEmlFile.find()) {
                nbrHistoryFiles++;
            }
        }
        Log.i("PrivlineAndroidMeeting", nbrHistoryFiles + " chat history files related to the meeting " + meetingId);
        WebBridge webBridge = PrivlineMainActivity.bridge;
        Integer indices[] = new Integer[nbrHistoryFiles];
        Long times[] = new Long[nbrHistoryFiles];
        String filenames[] = new String[nbrHistoryFiles];
        int counterFound = 0;
        for (int i = 0; i < files.length; i++) {
            // The lazy group takes the text from the first T after U up to ".eml". For example, a
            // name ending in UabcT123.eml gives 123. If that text is not a plain long,
            // Long.parseLong throws NumberFormatException.
            Pattern patternEmlFile = Pattern.compile("privlinechathistory" + meetingId + "U.*?T(.*?)\\.eml");
            Matcher matcherEmlFile = patternEmlFile.matcher(files[i].getName());
            if (matcherEmlFile.find()) {
                indices[counterFound] = counterFound;
                times[counterFound] = Long.parseLong(matcherEmlFile.group(1));
                filenames[counterFound] = files[i].getName();
                counterFound++;
            }
        }
        // Only the index array is sorted. times and filenames stay in listing order and are read
        // through the sorted indices.
        java.util.Arrays.sort(indices, new LongIndexComparator(times));

        java.util.ArrayList privlineChatHistoryFiles = new java.util.ArrayList<>();
        for (int i = 0; i < nbrHistoryFiles; i++) {
            String filename = filenames[indices[i]];
            Timestamp timestamp = new Timestamp(times[indices[i]]);
            Date date = new Date(timestamp.getTime());
            File privlineChatHistoryFile = new File(dir, filename);
            privlineChatHistoryFiles.add(privlineChatHistoryFile);
        }

        return privlineChatHistoryFiles;
    }

    /**
     * Packs this meeting's history files into a temporary zip in app storage, encrypts it with a
     * password-derived key into Downloads/plchathist<time>.enc, and then deletes the zip.
     * importHistory reverses these steps, and must use the same key derivation, iv and cipher.
     */
    @JavascriptInterface
    public void exportHistory(String pw) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        final byte[] buffer = new byte[1024];

        // The name has second resolution, so two exports within the same second write to the same
        // .enc file, and the false flag below makes the second one overwrite the first.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss"));

        // zip its content
        final String filePath = context.getApplicationContext().getFilesDir().getAbsolutePath()+"/plchathist"+now+".zip";
        // false overwrites any older temporary zip with the same name.
        FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath), false);
        ZipOutputStream outZipStream = new ZipOutputStream(fileOutputStream);
        java.util.ArrayList privlineChatHistoryFiles = listHistoryFiles();
        // Each file becomes a zip entry under its own name, so an import restores the exact names
        // that listHistoryFiles recognises.
        for (int i = 0; i < privlineChatHistoryFiles.size(); i++) {
            File privlineChatHistoryFile = (File) privlineChatHistoryFiles.get(i);
            Log.i("exportHistory", privlineChatHistoryFile.toString());

            FileInputStream inFileStream = new FileInputStream(privlineChatHistoryFile);
            outZipStream.putNextEntry(new ZipEntry(privlineChatHistoryFile.getName()));
            int bytecountRead;
            while ((bytecountRead = inFileStream.read(buffer)) >= 0) {
                outZipStream.write(buffer, 0, bytecountRead);
            }

            inFileStream.close();
        }
        outZipStream.close();
        fileOutputStream.close();

        // encrypt the zip with a key derived from the password
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(pw.getBytes());
        byte raw[] = md.digest();

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        // CFB8 without padding gives output of the same length as the zip.
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        // encrypted file in the public downloads folder
        File encryptedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/plchathist"+now+".enc");
        FileOutputStream encryptedFileStream = new FileOutputStream(encryptedFile, false);
        CipherOutputStream out = new CipherOutputStream(encryptedFileStream, cipher);
        FileInputStream inFileStream = new FileInputStream(new File(filePath));
        int bytecountRead;
        // read returns -1 at the end of the file. A value of 0 is still written and the loop
        // continues.
        while ((bytecountRead = inFileStream.read(buffer)) >= 0) {
            out.write(buffer, 0, bytecountRead);
        }
        inFileStream.close();
        encryptedFileStream.close();
        out.close();

        // Only the encrypted copy remains after the export.
        Files.delete(Paths.get(filePath));

        Toast.makeText(context, "Chat history exported to "+"Downloads/"+encryptedFile.getName(), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows saved history in the chat area, starting at historyIndex and going down toward 0.
     * Every part is inserted at "afterbegin", and each next file is shown above the one before.
     * After each message it waits for that message's script to finish, stops once the view has
     * moved away from the top, and pauses while the user is touching. It blocks, so it runs on a
     * ChatHistoryLoader thread.
     */
    public final void loadChatHistory() {
        // The clear-history button is disabled for the length of the load and enabled again at the
        // end, so history cannot be cleared while files are being shown.
        runScript("mI.clearHistoryBtn.disabled = true;", null);
        touching = false;
        // Kept only for the log line, which reports the range of files handled, from this value
        // down to historyIndex + 1.
        int limitIndex = historyIndex + 1;
        loadingHistory = true;
        String[] historyFileParts; // parts: "message", html; "file", mimetype, filename, cid, base64 data
        // historyFiles must already be filled for this loop. With historyIndex at -1 the loop body
        // never runs.
        for (int i = historyIndex; i >= 0; i--) {
            File privlineChatHistoryFile = (File) historyFiles.get(i);
            try {
                historyFileParts = parseEmlParts(privlineChatHistoryFile);
                for (int j = 0; j < historyFileParts.length; j++) {
                    // Only "message" entries start an action. File entries are read through fixed
                    // offsets from the message that comes before them.
                    if (historyFileParts[j].equals("message")) {
                        String msgHtmlFormat = historyFileParts[j + 1];
                        // A message followed by a file record is shown as an attachment. The
                        // file's MIME type is at j+3, its name at j+4 and its base64 data at j+6.
                        if (j + 2 < historyFileParts.length && historyFileParts[j + 2].equals("file")) {
                            String contentType = historyFileParts[j + 3];
                            String filename = historyFileParts[j + 4];
                            String base64Data = historyFileParts[j + 6];
                            j += 4;
                            // Cleared before the call, because the call may already set it on a
                            // failure path before this thread reaches the wait.
                            scriptDone = false;
                            showFileBlob(meetingId, msgHtmlFormat, filename, base64Data, contentType);
                            // The flag is checked again while holding scriptLock, so a notify sent
                            // between the first check and entering the monitor is not waited for
                            // in vain.
                            if (!scriptDone) {
                                try {
                                    synchronized (scriptLock) {
                                        if (!scriptDone) scriptLock.wait();
                                    }
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        } else {
                            // A message without an attachment uses two entries, "message" and its
                            // html, and is passed to showMessage without a blob URL.
                            j++;
                            scriptDone = false;
                            showMessage(msgHtmlFormat, null, null, null, null, "afterbegin");
                            if (!scriptDone) {
                                try {
                                    synchronized (scriptLock) {
                                        if (!scriptDone) scriptLock.wait();
                                    }
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory on one file shows an OutOfMemoryToast (mode 0), and the
                // loader goes on with the next file.
                e.printStackTrace();
                ((Activity) context).runOnUiThread(new OutOfMemoryToast(this, 0));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Recorded after each file, so a later load starts again from here.
            historyIndex = i;
            // More than 50 pixels from the top means the inserted messages have pushed the view
            // down far enough. The rest waits until the user scrolls back up.
            if (scrollOffset > 50) break;
            // If a touch scroll is in progress, the loader waits until onChatAreaScrollend
            // notifies scrollLock.
            if (touching) {
                try {
                    synchronized (scrollLock) {
                        scrollLock.wait();
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Cleared only when the loop ends normally, which lets onChatAreaScroll start the next
        // load.
        loadingHistory = false;
        Log.i("PrivlineAndroidMeeting:showChatHistory", "Loaded chat history " + (limitIndex) + "-" + (historyIndex + 1));
        WebBridge webBridge = PrivlineMainActivity.bridge;
        runScript("mI.clearHistoryBtn.disabled = false;", null);
    }

    /**
     * Receives the base64 data URL from the page, stores it, and then wakes a thread waiting on
     * blobLock. The value is stored before the notify so that the woken thread finds it.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64WithContentType) {
        blobData = base64WithContentType;
        synchronized (blobLock) {
            blobLock.notify();
        }
    }

    /**
     * Reads the regular-log interval in seconds from the service's shared preferences, with 0 when
     * it is unset, and returns the label setDebugRegularLog accepts. For example, 1800 gives
     * "30min".
     */
    @JavascriptInterface
    public String getDebugRegularLogTimeInterval() {
        String timeInterval = null;
        PrefKey prefKey = new PrefKey(9);
        long interval = NotificationHelper.sseService.getSharedPreferences("PRIVLINE_SERVICE_KEY", Context.MODE_PRIVATE).getLong(prefKey.regularLogKey, 0);
        switch ((int) interval) {
            case 0: timeInterval = "none"; break;
            case 5: timeInterval = "5sec"; break;
            case 60: timeInterval = "1min"; break;
            case 300: timeInterval = "5min"; break;
            case 900: timeInterval = "15min"; break;
            case 1800: timeInterval = "30min"; break;
            case 3600: timeInterval = "1h"; break;
            case 43200: timeInterval = "12h"; break;
            case 86400: timeInterval = "24h"; break;
            // Any stored number not in the list throws IllegalArgumentException back to the
            // caller.
            default: throw new IllegalArgumentException("Invalid argument: "+interval);
        }
        return timeInterval;
    }

    /**
     * Reads the unknown-host log flag, false when it is unset, and returns it as "yes" or "no",
     * the same words setDebugUnknownhostLog accepts.
     */
    @JavascriptInterface
    public String getDebugUnknownhostLog() {
        String unknownhostLog = null;
        PrefKey prefKey = new PrefKey(9);
        boolean unknownhost = NotificationHelper.sseService.getSharedPreferences("PRIVLINE_SERVICE_KEY", Context.MODE_PRIVATE).getBoolean(prefKey.unknownhostKey, false);
        unknownhostLog = unknownhost ? "yes" : "no";
        return unknownhostLog;
    }

    /**
     * Height of the main activity's WebView in pixels, as View.getHeight gives it.
     */
    @JavascriptInterface
    public int getWinHeight() {
        return ((PrivlineMainActivity) context).webClient.webView.getHeight();
    }

    /**
     * Width of the main activity's WebView in pixels.
     */
    @JavascriptInterface
    public int getWinWidth() {
        return ((PrivlineMainActivity) context).webClient.webView.getWidth();
    }

    /**
     * Reverses exportHistory. It decrypts the file at importUri into a temporary zip in app
     * storage, checks that the result opens as a zip, copies its entries into the app files
     * folder, reports the result in a toast and deletes the zip. A wrong password gives bytes that
     * do not open as a zip. Any Throwable is rethrown unchanged through sneakyThrow.
     */
    @JavascriptInterface
    public void importHistory(String pw) {
        try {
            WebBridge webBridge = PrivlineMainActivity.bridge;
            byte[] buffer = new byte[1024];
            ContentResolver contentResolver = context.getContentResolver();
            // Without a resolver or a readable stream the method returns silently, and no toast is
            // shown.
            if (contentResolver == null) return;
            InputStream inputStream = contentResolver.openInputStream(importUri);
            if (inputStream == null) return;
            // The temporary name is fixed, so each import overwrites the previous one.
            String zipFilePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/plchathist.zip";

            FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath);
            // The key and cipher settings must match those in exportHistory, or the output will
            // not be a valid zip.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(pw.getBytes());
            byte raw[] = md.digest();

            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            // decrypt into the zip file
            CipherInputStream in = new CipherInputStream(inputStream, cipher);
            int bytecountRead;
            // Stops at -1 at the end of the stream. A read returning 0 would also end the copy.
            while ((bytecountRead = in.read(buffer)) >  0) {
                fileOutputStream.write(buffer, 0, bytecountRead);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            in.close();

            WebBridge webBridge1 = PrivlineMainActivity.bridge;
            // Checks that the decrypted zip file exists before extraction. If it is missing, a
            // warning is logged, a toast is shown and the method returns.
            if (!Files.exists(Paths.get(zipFilePath))) {
                Log.w("importHistory", "Zip file does not exist: "+zipFilePath);
                Toast.makeText(context, "Zip file does not exist: "+zipFilePath, Toast.LENGTH_LONG).show();
                return;
            }
            byte[] entryBuffer = new byte[1024];
            // Open the ZIP file and get the first entry
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            // Opening the file as a ZipFile requires a readable central directory, which bytes
            // decrypted with the wrong password do not have.
            boolean validZipFile = isZipValid(new File(zipFilePath));
            if (validZipFile) {
                // Entries are copied into the app files folder under their own names. Existing
                // history files with the same name are overwritten.
                while (zipEntry != null) {
                    Log.i("importHistory", zipEntry.getName());
                    WebBridge webBridge2 = PrivlineMainActivity.bridge;
                    File destDir = context.getApplicationContext().getFilesDir();
                    File file = new File(destDir, zipEntry.getName());
                    String destDirPath = destDir.getCanonicalPath();
                    String destFilePath = file.getCanonicalPath();
                    // Canonical paths keep an entry name such as ../x from being written outside
                    // the app files folder. Such an entry aborts the import with an IOException.
                    if (!destFilePath.startsWith(destDirPath + File.separator)) {
                        throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
                    }
                    // Directory entries are only created. For file entries, the parent folders are
                    // created first.
                    if (zipEntry.isDirectory()) {
                        if (!file.isDirectory() && !file.mkdirs()) {
                            throw new IOException("Failed to create directory " + file);
                        }
                    } else {
                        File parent = file.getParentFile();
                        if (!parent.isDirectory() && !parent.mkdirs()) {
                            throw new IOException("Failed to create directory " + parent);
                        }

                        // Create a new file and write the entry's content to it
                        FileOutputStream entryOutputStream = new FileOutputStream(file);
                        int entryBytecountRead;
                        // ZipInputStream.read returns -1 at the end of the current entry, which
                        // ends the copy for that entry only.
                        while ((entryBytecountRead = zipInputStream.read(entryBuffer)) > 0) {
                            entryOutputStream.write(entryBuffer, 0, entryBytecountRead);
                        }
                        entryOutputStream.close();
                    }
                    // Moves to the next entry. null ends the loop.
                    zipEntry = zipInputStream.getNextEntry();
                }
            } else {
                Log.w("importHistory", "zipfile not valid!");
            }

            // Close the streams
            Toast.makeText(context, validZipFile?"Chat history imported":"file format or password invalid!", Toast.LENGTH_LONG).show();
            WebBridge webBridge2 = PrivlineMainActivity.bridge;
            zipInputStream.closeEntry();
            zipInputStream.close();
            // The temporary zip is deleted whether or not the file was valid.
            Files.delete(Paths.get(zipFilePath));
        } catch (Throwable e) {
            // Everything caught, including checked exceptions, leaves the method unwrapped,
            // although the method declares no throws clause.
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions unchanged from a method without a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast is not checked at runtime, and the call site infers T
        // as an unchecked type. The original exception object is thrown, and the method never
        // returns normally.
        throw (T) thrown;
    }

    /**
     * Returns true only if java.util.zip.ZipFile can open the file. A ZipException is an
     * IOException, so a damaged file gives false.
     */
    private static boolean isZipValid(File file) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                // The opened ZipFile is always closed, and an error while closing is ignored so
                // that it cannot change the result.
                if (zipFile != null) {
                    zipFile.close();
                    zipFile = null;
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Turns base64Data into a Blob and an object URL in the page. The script's last expression,
     * blobUrl, becomes its value and is handed to an InsertHtmlCallback together with the message
     * html, file name, type and data.
     */
    public final void showFileBlob(String clientId, String msgHtmlFormat, String filename, String base64Data, String contentType) {
        try {
            // The whole base64 payload is copied into the script text, which is why building it
            // can run out of memory for large files.
            runScript("var blob = b64toBlob(\"" + base64Data + "\", \"" + contentType + "\");" +
                    "var blobUrl = URL.createObjectURL(blob);" +
                    "blobUrl", new InsertHtmlCallback(this, clientId, msgHtmlFormat, filename, contentType, base64Data));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ((Activity) context).runOnUiThread(new OutOfMemoryToast(this, 2));
            // no script runs, so a history loader waiting for it goes on
            scriptDone = true;
            synchronized (scriptLock) {
                scriptLock.notify();
            }
            return;
        }
    }

    // escapes a value for use inside a double-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a"b\c becomes a\"b\\c. Only these two characters
        // change.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Parses one message as XML to find its sender and second-to-last paragraph. When blobUrl is
     * given, it redirects the message's media and cid: links to that URL. It then passes the
     * escaped html to insertMessageHtml. If parsing fails, nothing is shown and a waiting history
     * loader is released.
     */
    public final void showMessage(final String htmlmessage, String blobUrl, String filename, String contentType, String base64Data, String position) {
        String uncaughtExceptionStr = null;
        Log.d("PrivlineAndroidMeeting", "showMessage htmlmessage: " + htmlmessage);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();

            // The DOM parser needs well-formed XML, so the void tags are closed first. The text
            // kept for logging is the converted html.
            String htmlMessage = closeVoidTags(htmlmessage);
            uncaughtExceptionStr = htmlMessage;
            Document document = documentBuilder.parse(new InputSource(new StringReader(htmlMessage)));

            // The sender is taken as the text of the first <b> element. A message without one
            // fails with a NullPointerException, which is not caught here.
            NodeList boldNodes = document.getElementsByTagName("b");

            String senderId = escapeJs(boldNodes.item(0).getTextContent());
            String msgSecondLine = "";
            NodeList paragraphNodes = document.getElementsByTagName("p");
            // With several paragraphs, the second-to-last one is taken. For example, with 3 <p>
            // elements, item 1 is used. With one or none the value stays "".
            if (paragraphNodes.getLength() > 1) {
                msgSecondLine = paragraphNodes.item(paragraphNodes.getLength()-2).getTextContent();
                msgSecondLine = escapeJs(msgSecondLine);
            }

            final NodeList imgNodes = document.getElementsByTagName("img");
            for (int i = 0; i < imgNodes.getLength(); i++) {
                Element imageElement = (Element) imgNodes.item(i);
                String imageUrl = imageElement.getAttribute("src");
                // Without a blobUrl, as for plain history messages, sources are left as they are.
                // Otherwise every non-empty image source is replaced with the same blob URL.
                if (imageUrl.length() > 0 && blobUrl != null) {
                    imageUrl.split(":");
                    htmlMessage = htmlMessage.replace(imageUrl, blobUrl);
                    // Reduces any modal div to only its class attribute.
                    htmlMessage = htmlMessage.replaceAll("<div class=\"modal\".*?>", "<div class=\"modal\">");
                }
            }
            final NodeList videoNodes = document.getElementsByTagName("video");
            for (int i = 0; i < videoNodes.getLength(); i++) {
                Element videoElement = (Element) videoNodes.item(i);
                String videoUrl = videoElement.getAttribute("src");
                // Video and audio sources are redirected the same way as images.
                if (videoUrl.length() > 0 && blobUrl != null) {
                    videoUrl.split(":");
                    htmlMessage = htmlMessage.replace(videoUrl, blobUrl);
                }
            }
            final NodeList audioNodes = document.getElementsByTagName("audio");
            for (int i = 0; i < audioNodes.getLength(); i++) {
                Element audioElement = (Element) audioNodes.item(i);
                String audioUrl = audioElement.getAttribute("src");
                if (audioUrl.length() > 0 && blobUrl != null) {
                    audioUrl.split(":");
                    htmlMessage = htmlMessage.replace(audioUrl, blobUrl);
                }
            }
            final NodeList aNodes = document.getElementsByTagName("a");
            for (int i = 0; i < aNodes.getLength(); i++) {
                Element aElement = (Element) aNodes.item(i);
                String aUrl = aElement.getAttribute("href");
                String downloadName = aElement.getAttribute("download");
                if (aUrl.length() > 0 && blobUrl != null) {
                    String[] split = aUrl.split(":");
                    // Only links of the exact form cid:<id> are redirected, for example cid:abc,
                    // which splits into two parts. The blob URL is then mapped to the link's
                    // download name.
                    if (split.length == 2 && split[0].equals("cid")) {
                        htmlMessage = htmlMessage.replace(aUrl, blobUrl);
                        downloadNames.put(blobUrl, downloadName);
                    }
                }
            }
            // id of the first messageContainer div that has a text-align style
            Pattern p = Pattern.compile("<div class=\"messageContainer.*?\" id=\"(.*?)\" style=\"text-align: .*?;\">");
            Matcher m = p.matcher(htmlMessage);

            String msgIndicatorId = ""; // avoid null
            if (m.find()) {
                msgIndicatorId = escapeJs(m.group(1));
            }
            // The escaped html becomes insertMessageHtml's msgHtml argument. The escaped second
            // line becomes its encodedData argument, which is what the reply, edit, recall and
            // remove buttons receive.
            String encodedData = htmlMessage;
            encodedData = escapeJs(encodedData);
            insertMessageHtml(escapeJs(filename), contentType, base64Data, true, position, senderId, msgSecondLine, msgIndicatorId, encodedData);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException se) {
            // A parse failure is logged with both the converted and the original html.
            se.printStackTrace();
            Log.e("PrivlineAndroidMeeting", "Problem to parse: \n" + uncaughtExceptionStr + "\ncoming from: \n" + htmlmessage);
            // the message is not shown, so a history loader waiting for its script goes on
            scriptDone = true;
            synchronized (scriptLock) {
                scriptLock.notify();
            }
        }
    }
    
    /**
     * Stores one shown message for later history loading. For text html it writes the .eml file
     * directly. For a file message it rewrites the html to cid: references and leaves writing to a
     * ChatHistoryEmlWriter thread. The file name is privlinechathistory plus clientId plus the
     * message container id. Messages without a container id are not saved.
     */
    public final void saveChatMessage(String clientId, final String contentTypeHeader, final String encodedData) {
         // Only this exact header selects the text branch. onShowFileMessage's headers end in ";"
         // and therefore always take the file branch.
         if (contentTypeHeader.equals("Content-Type: text/html; charset=\"utf-8\"")) {
            Pattern p = Pattern.compile("<div class=\"messageContainer.*?\" id=\"(.*?)\" style=\"text-align: .*?;\">");
            Matcher m = p.matcher(encodedData);

            if (m.find()) {
                String msgIndicatorId = m.group(1);
                final File privlineChatHistoryFile;
                File dir = context.getApplicationContext().getFilesDir();
                // false on the writer below means that saving the same message id again replaces
                // the file.
                privlineChatHistoryFile = new File(dir, "privlinechathistory"+clientId+msgIndicatorId+".eml");
                try {
                    BufferedWriter out = new BufferedWriter(new FileWriter(privlineChatHistoryFile, false));
                    // parseEmlParts expects the Content-Type line, then the transfer-encoding
                    // line, then the body on one line. newLine() writes the platform separator,
                    // which must be "\n" for parseEmlParts to find the end of the encoding line.
                    // The body is written as given.
                    out.append(contentTypeHeader+"\n");
                    out.append("Content-Transfer-Encoding: quoted-printable");
                    out.newLine();
                    out.append(encodedData+"\n");
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // a partly written file is removed and the user is told
                    privlineChatHistoryFile.delete();
                    ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Failed to write to chat history", Toast.LENGTH_SHORT).show());
                }
            }
        } else if (contentTypeHeader.startsWith("Content-Type: ")) {
            Pattern p = Pattern.compile("<div class=\"messageContainer.*?\" id=\"(.*?)\" style=\"text-align: .*?;\">");
            Matcher m = p.matcher(encodedData);

            // A file message is saved only if it has both a container id and a download link. Only
            // the first link and the first thumbnail image are rewritten.
            String htmlBody = encodedData;
            Pattern pAHref = Pattern.compile("<a href=\"(.*?)\" download=\"(.*?)\">");
            Matcher mAHref = pAHref.matcher(htmlBody);
            if (m.find() && mAHref.find()) {
                String msgIndicatorId = m.group(1);
                String mimetype = "";
                // The MIME type is taken from the header between "Content-Type: " and the first
                // ";". For "Content-Type: ;" it is empty.
                Pattern p_mime = Pattern.compile("Content-Type: (.*?);");
                Matcher m_mime = p_mime.matcher(contentTypeHeader);
                if (m_mime.find()) {
                    mimetype = m_mime.group(1);
                }
                String downloadLinkText = mAHref.group(1);
                String filename = mAHref.group(2);
                // The content id is the last path segment of the link. For example, x/y/abc gives
                // abc.
                String path[] = downloadLinkText.split("/");
                String cid = path[path.length-1];
                StringBuffer sbMAHref = new StringBuffer();
                // quoteReplacement stops $ or \ in the id or file name from being read as group
                // references.
                mAHref.appendReplacement(sbMAHref, Matcher.quoteReplacement("<a href=\"cid:"+cid+"\" download=\""+filename+"\">"));
                mAHref.appendTail(sbMAHref);
                String htmlMessage = sbMAHref.toString();
                pAHref = Pattern.compile("<img class=\"thumbnailimg\" src=\"(.*?)\">");
                mAHref = pAHref.matcher(htmlMessage);
                if (mAHref.find()) {
                    sbMAHref = new StringBuffer();
                    mAHref.appendReplacement(sbMAHref, "<img class=\"thumbnailimg\" src=\"cid:"+cid+"\">");
                    mAHref.appendTail(sbMAHref);
                    htmlMessage = sbMAHref.toString();
                }
                htmlBody = htmlMessage;
                // The rewritten html, the original link, the MIME type, the header, the file name
                // and the content id are passed to a ChatHistoryEmlWriter thread, so the write
                // does not block the caller.
                final Thread writeEml = new Thread(new ChatHistoryEmlWriter(this, clientId, msgIndicatorId, htmlBody, downloadLinkText, mimetype, contentTypeHeader, filename, cid));
                writeEml.start();
                // Maps the original link to its download name. showMessage adds the same kind of
                // entry for blob URLs.
                downloadNames.put(downloadLinkText, filename);
            }
        } else {
                // A header without the "Content-Type: " prefix is only logged, and nothing is
                // saved.
                Log.w("PrivlineAndroidMeeting", "Unknown content type "+ contentTypeHeader);
        }
    }

    // Loads older chat history in the background once the chat area is scrolled near its top.
    @JavascriptInterface
    public void onChatAreaScroll(int scrollTop, int clientHeight, int scrollHeight) {
        // Stored on every scroll, so a running loader sees the current position when it checks
        // whether to stop.
        scrollOffset = scrollTop;
        // The distance from the bottom is only tracked while a touch is in progress.
        if (touching) scrollRemaining = scrollHeight - clientHeight - scrollTop;
        if (loaded && !loadingHistory) { // not before the web app is loaded, and not while loading is in progress
            // Loading starts near the top only while older files remain. The thread is started
            // before loadingHistory is set, so events that arrive close together are not stopped
            // by that flag.
            if (scrollOffset <= 50 && historyIndex > 0) {
                Thread loader = new Thread(new ChatHistoryLoader(this, 0));
                loader.start();
            }
        }
    }

    /**
     * Ends a touch scroll. It records the final distance from the bottom, clears touching, and
     * wakes a loader waiting on scrollLock. Without a preceding touchmove it does nothing.
     */
    @JavascriptInterface
    public void onChatAreaScrollend(int scrollTop, int clientHeight, int scrollHeight) {
        if (touching) {
            scrollRemaining = scrollHeight - clientHeight - scrollTop;
            touching = false;
            synchronized (scrollLock) {
                scrollLock.notify();
            }
        }
    }

    /**
     * Does nothing. Touch state is kept by onChatAreaTouchmove and onChatAreaScrollend.
     */
    @JavascriptInterface
    public void onChatAreaTouchend(int scrollTop, int clientHeight, int scrollHeight) {
    }

    /**
     * Marks a touch scroll in progress, so loadChatHistory pauses after its current file until the
     * scroll ends.
     */
    @JavascriptInterface
    public void onChatAreaTouchmove(int scrollTop, int clientHeight, int scrollHeight) {
        touching = true;
        scrollRemaining = scrollHeight - clientHeight - scrollTop;
    }

    /**
     * Does nothing. A touch only counts once it moves.
     */
    @JavascriptInterface
    public void onChatAreaTouchstart(int scrollTop, int clientHeight, int scrollHeight) {
    }

    /**
     * Runs when the page reports the meeting as loaded. It handles a share intent that arrived
     * earlier and asks the listener to change app focus with "true".
     */
    @JavascriptInterface
    public void onMeetingLoaded(String hostName) {
        // handles a share intent that arrived before the meeting was loaded
        if (listener.pendingIntent != null) {
            listener.handleShareIntent(listener.pendingIntent, hostName);
            // Cleared after handling, so the same intent is not handled again on a later load.
            listener.pendingIntent = null;
        }
        listener.changeAppFocus("true");
    }

    /**
     * Turns off scroll-triggered history loading until loaded is set to true again.
     */
    @JavascriptInterface
    public void onReload() {
        loaded = false;
    }

    /**
     * Starts a ChatHistoryLoader (mode 1) on a new thread, because loading blocks while it waits
     * for each message script.
     */
    @JavascriptInterface
    public void onShowChatHistory(String clientId) {
        Thread loader = new Thread(new ChatHistoryLoader(this, 1));
        loader.start();
    }

    /**
     * Every message shown through this call is saved with the text html header, so on loading it
     * takes parseEmlParts' message branch.
     */
    @JavascriptInterface
    public void onShowChatMessage(String clientId, String encodedData) {
        saveChatMessage(clientId, "Content-Type: text/html; charset=\"utf-8\"", encodedData);
    }

    /**
     * Saves a file message. The content type comes from the extension of the link's download
     * attribute. A message without a download attribute is not saved.
     */
    @JavascriptInterface
    public void onShowFileMessage(String clientId, String encodedData) {
        Pattern p1 = Pattern.compile(" download=\"(.*?)\">");
        Matcher m1 = p1.matcher(encodedData);

        if (m1.find()) {
            String filenameExtension = m1.group(1);
            // The last dot-separated piece is the extension. For example, report.final.pdf gives
            // pdf. A name without a dot leaves the type empty.
            String filenameExtensionSplitted[] = filenameExtension.split("\\.");
            String contentTypeStr = "";
            if (filenameExtensionSplitted.length > 1) {
                String extension = filenameExtensionSplitted[filenameExtensionSplitted.length - 1];
                new MimeTypeMap();
                contentTypeStr = MimeTypeMap.MIME_BY_EXTENSION.get(extension);
            }
            // An unknown extension makes get return null, and string concatenation then gives
            // "Content-Type: null;".
            String contentType = "Content-Type: " + contentTypeStr+";";
            saveChatMessage(clientId, contentType, encodedData);
        }
    }

    /**
     * Returns the first clipboard item with text, or else the first with a URI, as a JSON-like
     * string with the item's MIME type and base64 data. A URI item also gives a filename taken
     * from the URI's last path segment. Errors while reading a URI are thrown to the caller.
     */
    @JavascriptInterface
    public String pasteFromClipboard() throws IOException {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData.Item item=null;
        String contentType;
        // Returned unchanged when the clipboard is empty or no item has text or a URI.
        String result = "{type: null}";
        if (!clipboard.hasPrimaryClip()) {
            Log.i("pasteFromClipboard", "No clipboard content");
        } else {
            Log.i("pasteFromClipboard", "Label: " + (String) clipboard.getPrimaryClipDescription().getLabel());
            ContentResolver resolver = context.getContentResolver();
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    // The MIME type is read by the same index from the clip description, so item i
                    // is paired with description type i.
                    contentType=clipboard.getPrimaryClipDescription().getMimeType(i);
                    item = clip.getItemAt(i);
                    CharSequence text = item.getText();
                    // Text is encoded with the platform charset before base64. It takes priority
                    // over a URI in the same item.
                    if (text != null) {
                        byte[] bytes = text.toString().getBytes();
                        String base64 = Base64.getEncoder().encodeToString(bytes);
                        result = "{\"type\": \"" + contentType + "\", \"data\": \"" + base64 + "\"}";
                        break;
                    }
                    // The whole resource is read into memory before encoding.
                    Uri uri = item.getUri();
                    if (uri != null) {
                        byte[] bytes;
                        try (InputStream uriStream = resolver.openInputStream(uri)) {
                            bytes = uriStream.readAllBytes();
                        }
                        String base64 = Base64.getEncoder().encodeToString(bytes);
                        String pathFragments[] = uri.toString().split("/");
                        String filename = pathFragments[pathFragments.length-1];
                        result = "{\"type\": \"" + contentType + "\", \"filename\": \"" + filename + "\", \"data\": \"" + base64 + "\"}";
                        break;
                    }
                }
            }
        }
        Log.i("getContentFromClipBoard", "result: "+result);
        return result;
    }

    /**
     * Plays the default ringtone in a loop until stopOutgoingBell is called. Any earlier player is
     * released first.
     */
    @JavascriptInterface
    public void playOutgoingBell() {
        Log.i("PrivlineAndroidMeeting","playOutgoingBell");
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // the previous bell's player is released before it is replaced
        if (player != null) player.release();
        player = MediaPlayer.create(context, defaultRingtoneUri);
        // Looping keeps the bell ringing until stopOutgoingBell stops it.
        player.setLooping(true);
        player.start();
    }

    /**
     * Deletes one saved message. encodedData is used as the message id part of the file name, so
     * this matches files that saveChatMessage wrote with clientId equal to meetingId.
     */
    @JavascriptInterface
    public void removeChatHistory(String encodedData) {
        File dir = context.getApplicationContext().getFilesDir();
        // The file is looked up in the same app files folder that saveChatMessage writes to.
        final File privlineChatHistoryFile = new File(dir, "privlinechathistory"+meetingId+encodedData+".eml");
        if (privlineChatHistoryFile.exists()) {
            privlineChatHistoryFile.delete();
        }
    }


    @JavascriptInterface
    public void setAudioOn(boolean onOff) {
        audioOn = onOff;
    }

    /**
     * Turns the label the page sends into seconds. For example, "30min" gives 1800. Any other
     * label throws IllegalArgumentException. getDebugRegularLogTimeInterval maps stored values
     * back to these labels.
     */
    @JavascriptInterface
    public void setDebugRegularLog(String timeInterval) {
        Log.i("PrivlineMainActivity", "setDebugRegularLog");
        String timeIntervalSecondsStr = timeInterval;
        long timeIntervalSeconds = -1;
        switch (timeIntervalSecondsStr) {
            case "none":  timeIntervalSeconds = 0; break;
            case "5sec":  timeIntervalSeconds = 5; break;
            case "1min":  timeIntervalSeconds = 60; break;
            case "5min":  timeIntervalSeconds = 300; break;
            case "15min": timeIntervalSeconds = 900; break;
            case "30min": timeIntervalSeconds = 30*60; break;
            case "1h":   timeIntervalSeconds = 3600; break;
            case "12h":   timeIntervalSeconds = 12*3600; break;
            case "24h":   timeIntervalSeconds = 24*3600; break;
            default: throw new IllegalArgumentException("Invalid argument: " + timeIntervalSecondsStr);
        }

        // A positive interval starts regular logging in the service, and 0 stops it.
        if (timeIntervalSeconds > 0) NotificationHelper.sseService.startRegularLog(timeIntervalSeconds);
        else if (timeIntervalSeconds == 0) NotificationHelper.sseService.stopRegularLog();
    }

    /**
     * Stores the unknown-host log flag from "yes" or "no". Any other value throws
     * IllegalArgumentException.
     */
    @JavascriptInterface
    public void setDebugUnknownhostLog(String trueOrFalse) {
        Log.i("PrivlineMainActivity", "setDebugUnknownhostLog");
        String debugUnknownhostLogStr = trueOrFalse;
        boolean debugUnknownhostLog = false;
        switch (debugUnknownhostLogStr) {
            case "no": debugUnknownhostLog = false; break;
            case "yes": debugUnknownhostLog = true; break;
            default: throw new IllegalArgumentException("Invalid argument: " + debugUnknownhostLogStr);
        }
        PrefKey prefKey = new PrefKey(9);
        SharedPreferences.Editor prefEditor = NotificationHelper.sseService.getSharedPreferences("PRIVLINE_SERVICE_KEY", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean(prefKey.unknownhostKey, debugUnknownhostLog);
        // apply() writes the change in the background. getDebugUnknownhostLog sees the new value
        // at once through the same preferences.
        prefEditor.apply();
    }

    @JavascriptInterface
    public void setNoPeerConnections(int nbr) {
        // The value logged is the count from before this update.
        Log.i("PrivlineAndroidMeeting", "noPeerConnections: "+noPeerConnections);
        noPeerConnections = nbr;
    }

    @JavascriptInterface
    public void setVideoOn(boolean onOff) {
        videoOn = onOff;
    }

    /**
     * Shows a "left messages" notification through NotificationHelper. The service is passed as
     * the context when it exists, and this bridge's context otherwise.
     */
    @JavascriptInterface
    public void showNotification(String messageId, String preview, String includeUser, String includeAbout) {
        NotificationHelper.showNotification(context.getSystemService(NotificationManager.class),
                                        NotificationHelper.sseService != null ? NotificationHelper.sseService : context,
                                        preview, "left messages", includeAbout, 1, includeUser, listener.userName);
    }

    /**
     * Stops the looping bell but keeps the player. It is released when playOutgoingBell next
     * replaces it.
     */
    @JavascriptInterface
    public void stopOutgoingBell() {
        Log.i("PrivlineAndroidMeeting","stopOutgoingBell");
        player.stop();
    }

    /**
     * Leaves the meeting view. It clears the listener's current meeting and hides the meeting
     * WebViews with a HideMeetingViewsTask (mode 4) on the UI thread, because the page calls this
     * method off that thread.
     */
    @JavascriptInterface
    public void switchToHome() {
        Log.i("PrivlineMainActivity", "switchToHome");
        listener.currentMeeting = null;
        // The list of WebViews is built from the main WebView before the task is posted.
        ArrayList webViews = PrivlineMainActivity.webViewList(((PrivlineMainActivity) context).webClient.webView);
        ((Activity) context).runOnUiThread(new HideMeetingViewsTask(this, 4, webViews));
    }

    /**
     * Gives a 500 ms vibration at the default amplitude for an incoming message.
     */
    @JavascriptInterface
    public void vibrateIncomingMessage() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Any vibration still running is cancelled first, so quick messages in a row restart the
        // pulse instead of overlapping.
        vibrator.cancel();
        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
