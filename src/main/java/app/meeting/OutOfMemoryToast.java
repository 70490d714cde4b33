/*
 * Shows a short toast for an out-of-memory failure, with the text chosen by messageCode. Code 0 is
 * for loading the history, 1 for showing a message and 2 for showing a blob. Any other code
 * reports a failed write; ChatHistoryEmlWriter passes 3.
 */
package app.meeting;

import android.widget.Toast;

public final class OutOfMemoryToast implements Runnable {
  public final int messageCode;
  public final MeetingChatBridge exporter;

  public OutOfMemoryToast(MeetingChatBridge exporter, int messageCode) {
    this.messageCode = messageCode;
    this.exporter = exporter;
  }

  @Override
  public final void run() {
    int messageCode = this.messageCode;
    MeetingChatBridge exporter = this.exporter;
    switch (messageCode) {
    case 0:
      Toast.makeText(exporter.context, "No enough memory to load the chat history", Toast.LENGTH_SHORT).show();
      break;
    case 1:
      Toast.makeText(exporter.context, "No enough memory to show message from chat history", Toast.LENGTH_SHORT).show();
      break;
    case 2:
      Toast.makeText(exporter.context, "No enough memory to show blob from chat history", Toast.LENGTH_SHORT).show();
      break;
    default:
      Toast.makeText(exporter.context, "No enough memory to write to chat history", Toast.LENGTH_SHORT).show();
    }
  }
}
