/*
 * A Boolean view property that reads one of two accessibility getters, chosen by mode.
 */
package app.insets;

import android.view.View;

public final class ViewPropertyFlag extends ViewProperty {
    public final int mode;

    public ViewPropertyFlag(int tagKey, int mode) {
        // Fixes changeType at 0 and minimumSdk at 28.
        super(tagKey, Boolean.class, 0, 28);
        this.mode = mode;
    }

    public ViewPropertyFlag(int tagKey, int changeType, int minimumSdk, int mode) {
        super(tagKey, Boolean.class, changeType, minimumSdk);
        this.mode = mode;
    }

    @Override
    public Boolean getValueForView(View view) {
        switch (mode) {
            case 0:
                return ViewFlags.isScreenReaderFocusable(view);
            // Any mode other than 0 reads the heading flag.
            default:
                return ViewFlags.isAccessibilityHeading(view);
        }
    }
}
