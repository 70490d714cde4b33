/*
 * Receives a string value and passes it as a blob URL, together with the stored message, file
 * name, content type and base64 data, to the exporter's showMessage method. The insert position
 * passed along is always "afterbegin".
 */
package app.meeting;

import android.webkit.ValueCallback;

public final class InsertHtmlCallback implements ValueCallback {
  public final MeetingChatBridge exporter;
  public final String htmlMessage;
  public final String fileName;
  public final String contentType;
  public final String base64Data;
  public final String insertPosition;

  public InsertHtmlCallback(MeetingChatBridge exporter, String clientId, String htmlMessage, String fileName, String contentType, String base64Data) {
    this.exporter = exporter;
    this.htmlMessage = htmlMessage;
    this.fileName = fileName;
    this.contentType = contentType;
    this.base64Data = base64Data;
    this.insertPosition = "afterbegin";
  }

  @Override
  public final void onReceiveValue(Object value) {
    String blobUrl = (String)value;
    // Every double quote is removed, so a quoted result such as "blob:x" arrives as blob:x.
    blobUrl = blobUrl.replace("\"", "");
    exporter.showMessage(htmlMessage, blobUrl, fileName, contentType, base64Data, insertPosition);
  }
}
