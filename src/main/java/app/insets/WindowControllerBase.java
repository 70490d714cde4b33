/*
 * Base for bar-appearance controllers that act on one window, which is kept for subclasses.
 */
package app.insets;

import android.view.Window;

public abstract class WindowControllerBase extends control.BarAppearanceController {
    public final Window window;

    public WindowControllerBase(Window window) {
        super(5);
        this.window = window;
    }
}
