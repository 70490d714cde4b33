/*
 * Holds the action bar's container view; in InsetsTest, AnimationInvalidator gets it through a
 * DelegateHolder.
 */
package support;

import android.view.View;

/**
 * Host of an action bar; its container view is the one whose parent is redrawn while it
 * animates.
 */
public final class ActionBarHost {
    public final View containerView;

    public ActionBarHost(View containerView) {
        this.containerView = containerView;
    }
}
