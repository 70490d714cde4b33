/*
 * Forwards to View.isAttachedToWindow to tell whether the view is currently attached to a window.
 */
package app.insets;

import android.view.View;

/**
 * Whether a view is attached to a window.
 */
public final class ViewAttachHelper {

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
