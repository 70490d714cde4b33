/*
 * Writes one chat message and one attachment as a MIME-style .eml file in the app's files
 * directory, replacing any earlier file for the same meeting and chat. Writers take turns through
 * the exporter's busy flag, guarded by startLock. Each writer writes the HTML part, asks the
 * exporter for the attachment's base64 data, and may block on blobLock until blobData is set. It
 * then writes the attachment headers and payload. An I/O failure deletes the file and shows a
 * toast; running out of memory shows a toast with code 3.
 */
package app.meeting;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class ChatHistoryEmlWriter implements Runnable {
  public final MeetingChatBridge exporter;
  public final String meetingId;
  public final String chatId;
  public final String htmlBody;
  public final String blobUrl;
  public final String mimeType;
  public final String partType;
  public final String fileName;
  public final String contentId;
  public final String disposition;

  public ChatHistoryEmlWriter(MeetingChatBridge exporter, String meetingId, String chatId, String htmlBody, String blobUrl, String mimeType, String partType, String fileName, String contentId) {
    this.exporter = exporter;
    this.meetingId = meetingId;
    this.chatId = chatId;
    this.htmlBody = htmlBody;
    this.blobUrl = blobUrl;
    this.mimeType = mimeType;
    this.partType = partType;
    this.fileName = fileName;
    this.contentId = contentId;
    // The disposition is fixed here, so every attachment part is written as "attachment".
    this.disposition = "attachment";
  }

  @Override
  public final void run() {
    MeetingChatBridge exporter = this.exporter;
    String meetingId = this.meetingId;
    String chatId = this.chatId;
    String htmlBody = this.htmlBody;
    String blobUrl = this.blobUrl;
    String mimeType = this.mimeType;
    String partType = this.partType;
    String fileName = this.fileName;
    String contentId = this.contentId;
    String disposition = this.disposition;
    // Only one writer runs at a time. A later writer waits here until the running one notifies
    // startLock at the end of run; the flag is checked and set under that lock.
    synchronized (exporter.startLock) {
      try {
        // wait for the last append action is finished
        while (exporter.busy) {
          exporter.startLock.wait();
        }
      }
      catch (InterruptedException ie) {
        throw new RuntimeException(ie);
      }
      exporter.busy = true;
    }
    // The name joins a fixed prefix, meetingId and chatId with no separator, then adds .eml.
    File history = new File(exporter.context.getApplicationContext().getFilesDir(), "privlinechathistory" + meetingId + chatId + ".eml");
    // Passing false truncates the file, so each run rewrites the whole history file instead of
    // appending to it.
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(history, false))) {
      writer.append("Content-Type: text/html; charset=\"utf-8\"\n");
      writer.append("Content-Transfer-Encoding: quoted-printable");
      writer.newLine();
      writer.append(htmlBody + "\n");
      writer.newLine();
      writer.append("------=boundary123456789\n");
      // blobData is cleared before the request so that data left by an earlier writer is not
      // mistaken for this attachment; the null test below depends on it.
      exporter.blobData = null;
      // The data may arrive during this call or later, so both cases are handled.
      exporter.requestBlobBase64(blobUrl, mimeType);
      if (exporter.blobData == null) {
        Log.w("PrivlineAndroidMeeting", "getBase64StringFromMeetingBlobUrl has not delivered base64data. wait!");
        try {
          // pause until the base64 data arrives
          synchronized (exporter.blobLock) {
            // Checking again under the lock catches data that arrived after the outer check;
            // otherwise the thread waits until blobLock is notified.
            if (exporter.blobData == null) exporter.blobLock.wait();
          }
        }
        catch (InterruptedException ie) {
          throw new RuntimeException(ie);
        }
      }
      writer.append(partType + " name=\"" + fileName + "\"\n");
      writer.append("Content-Transfer-Encoding: base64\n");
      writer.append("Content-ID: <" + contentId + ">\n");
      writer.append("Content-Disposition: " + disposition + "; filename=\"" + fileName + "\"\n\n");
      // base64 payload without the data URL prefix
      writer.append(exporter.blobData.replaceFirst("^data:.*?;base64,", "") + "\n\n");
      writer.flush();
      writer.close();      
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
      // a partly written file is removed and the user is told
      history.delete();
      ((Activity)exporter.context).runOnUiThread(() -> Toast.makeText(exporter.context, "Failed to write to chat history", Toast.LENGTH_SHORT).show());
    }
    catch (OutOfMemoryError oom) {
      oom.printStackTrace();
      ((Activity)exporter.context).runOnUiThread(new OutOfMemoryToast(exporter, 3));
    }
    // Clears busy and wakes one waiting writer; this runs after either catch block as well as
    // after a successful write.
    synchronized (exporter.startLock) {
      exporter.busy = false;
      exporter.startLock.notify();
    }
  }
}
