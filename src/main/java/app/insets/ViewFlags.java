/*
 * Reads two API 28 accessibility flags from a view. Each boolean result is boxed, for callers that
 * take an Object value.
 */
package app.insets;

import android.view.View;

/**
 * The accessibility flags of API 28 that ViewPropertyFlag reads from a view.
 */
public final class ViewFlags {

    /**
     * Mode 0: whether screen readers focus the view.
     */
    public static Boolean isScreenReaderFocusable(View view) {
        return view.isScreenReaderFocusable();
    }

    /**
     * Any other mode: whether the view is an accessibility heading.
     */
    public static Boolean isAccessibilityHeading(View view) {
        return view.isAccessibilityHeading();
    }
}
