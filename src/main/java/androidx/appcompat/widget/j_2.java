package androidx.appcompat.widget;

import android.view.View;

import app.meeting.MeetingChatBridge;

import java.util.ArrayList;

/**
 * Mode 4: the UI step of MeetingChatBridge.switchToHome; hides the meeting WebViews so the main
 * page shows.
 */
public final class j_2 implements Runnable {
    public final MeetingChatBridge bridge;
    public final int mode;
    public final ArrayList webViews;

    public j_2(MeetingChatBridge bridge, int mode, ArrayList webViews) {
        this.bridge = bridge;
        this.mode = mode;
        this.webViews = webViews;
    }

    @Override
    public final void run() {
        for (int i = 0; i < webViews.size(); i++) {
            ((View) webViews.get(i)).setVisibility(View.GONE);
        }
    }
}
