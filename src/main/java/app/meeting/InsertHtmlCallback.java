package app.meeting;

import android.webkit.ValueCallback;

public final class InsertHtmlCallback implements ValueCallback {
  public final MeetingChatBridge exporter;
  public final String elementId;
  public final String tagName;
  public final String className;
  public final String html;
  public final String insertPosition;

  public InsertHtmlCallback(MeetingChatBridge exporter, String fileName, String elementId, String tagName, String className, String html) {
    this.exporter = exporter;
    this.elementId = elementId;
    this.tagName = tagName;
    this.className = className;
    this.html = html;
    // "afterbegin" inserts the new HTML as the first child of the target element.
    this.insertPosition = "afterbegin";
  }

  @Override
  public final void onReceiveValue(Object value) {
    // All double quotes are removed from the script result, e.g. "\"inbox\"" becomes inbox.
    String folder = (String)value;
    folder = folder.replace("\"", "");
    exporter.showMessage(elementId, folder, tagName, className, html, insertPosition);
  }
}
