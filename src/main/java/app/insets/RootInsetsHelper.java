/*
 * Wraps the root WindowInsets of a view as InsetsCompat, or gives null when the platform has none.
 */
package app.insets;

import android.view.View;
import android.view.WindowInsets;

/**
 * The insets the window dispatched to the view hierarchy of a view.
 */
public final class RootInsetsHelper {

    /**
     * Returns null when the view has no window insets, e.g. while it is not attached.
     */
    public static InsetsCompat getRootWindowInsets(View view) {
        WindowInsets rootInsets = view.getRootWindowInsets();
        // A new InsetsCompat is made on each call, with null as the second argument of toCompat.
        return rootInsets == null ? null : InsetsCompat.toCompat(rootInsets, null);
    }
}
