/*
 * A Runnable for the UI thread that sets every view in its list to GONE, leaving the views
 * attached so they can be shown again.
 */
package app.meeting;

import android.view.View;

import java.util.ArrayList;

/**
 * Mode 4: the UI step of MeetingChatBridge.switchToHome; hides the meeting WebViews so the main
 * page shows.
 */
public final class HideMeetingViewsTask implements Runnable {
    public final MeetingChatBridge bridge;
    public final int mode;
    public final ArrayList webViews;

    public HideMeetingViewsTask(MeetingChatBridge bridge, int mode, ArrayList webViews) {
        this.bridge = bridge;
        this.mode = mode;
        this.webViews = webViews;
    }

    @Override
    public final void run() {
        // Every element of the list has to be a View; any other element throws ClassCastException
        // here.
        for (int i = 0; i < webViews.size(); i++) {
            ((View) webViews.get(i)).setVisibility(View.GONE);
        }
    }
}
