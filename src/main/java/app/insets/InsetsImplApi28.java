/*
 * Adds the display cutout, read from the wrapped platform WindowInsets, to the base insets.
 */
package app.insets;

import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Insets from API 28: adds the display cutout of the platform insets.
 */
public class InsetsImplApi28 extends InsetsImplBase {

    public InsetsImplApi28(InsetsCompat insets, WindowInsets platformInsets) {
        super(insets, platformInsets);
    }

    @Override
    public DisplayCutoutInfo getDisplayCutout() {
        DisplayCutout cutout = platformInsets.getDisplayCutout();
        // A display with no cutout gives null rather than an empty wrapper, so callers have to
        // check for null.
        return cutout == null ? null : new DisplayCutoutInfo(cutout);
    }
}
