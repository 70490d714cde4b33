/*
 * A script-result callback whose received value is never used; every kind goes through
 * notifyBottomReached.
 */
package app.meeting;

import android.webkit.ValueCallback;

public final class ScrollToBottomCallback implements ValueCallback {
  public final int kind;
  public final Object target;

  public ScrollToBottomCallback(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Only kind 0 does anything: it runs the bottom-position script with scrollRemaining, sets
   * scriptDone and wakes one thread waiting on scriptLock. For kinds 1 and higher, both this
   * method and the callback do nothing.
   */
  public final void notifyBottomReached() {
    switch (kind) {
    case 0:
      MeetingChatBridge exporter = (MeetingChatBridge)target;
      exporter.runScript("mI.goToChatBottomPosition(" + exporter.scrollRemaining + ")", null);
      // The flag is set before notifying, so a thread that takes scriptLock after the notify still
      // finds the script marked as done.
      exporter.scriptDone = true;
      synchronized (exporter.scriptLock) {
        exporter.scriptLock.notify();
      }
      break;
    }
  }

  @Override
  public final void onReceiveValue(Object value) {
    switch (kind) {
    case 0:
      String positionPlusPage = (String)value;
      notifyBottomReached();
      break;
    case 1:
      String maxScrollPosition = (String)value;
      notifyBottomReached();
      break;
    default:
      String startupProperties = (String)value;
      notifyBottomReached();
    }
  }
}
