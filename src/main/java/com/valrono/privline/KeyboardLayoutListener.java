/*
 * On each layout pass of the main WebView's window, compares the visible frame height with the
 * last height seen. Only when the height changed does it tell the current meeting's page to move
 * its chat to the bottom position, passing the meeting's scrollRemaining.
 */
package com.valrono.privline;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import app.meeting.MeetingChatBridge;

/**
 * Mode 4: the activity's global-layout listener. When the visible height changes (the soft
 * keyboard), the current meeting's chat keeps its distance from the bottom.
 */
public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int mode;
    public final PrivlineMainActivity activity;
    public int visibleHeight = 0;

    public KeyboardLayoutListener(int mode, PrivlineMainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        activity.webClient.webView.getWindowVisibleDisplayFrame(visible);
        // Layouts that keep the same height return early. The first call differs from the initial
        // 0 unless the visible frame is empty.
        if (visible.height() == visibleHeight) {
            return;
        }
        visibleHeight = visible.height();
        MeetingChatBridge meeting = PrivlineMainActivity.findMeeting(PrivlineMainActivity.bridge, PrivlineMainActivity.bridge.currentMeeting);
        if (meeting != null) {
            // scrollRemaining is inserted into the script as a number literal.
            meeting.runScript("mI.goToChatBottomPosition(" + meeting.scrollRemaining + ")", null);
        }
    }
}
