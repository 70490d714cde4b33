/*
 * Adds the system gesture, mandatory system gesture and tappable element insets to the API 28
 * level. Each one is converted from the platform Insets through EdgeInsets.fromPlatform.
 */
package app.insets;

import android.view.WindowInsets;

import graphics.EdgeInsets;

/**
 * Insets from API 29: adds the gesture and tappable element insets of the platform insets.
 */
public class InsetsImplApi29 extends InsetsImplApi28 {

    public InsetsImplApi29(InsetsCompat insets, WindowInsets platformInsets) {
        super(insets, platformInsets);
    }

    @Override
    public EdgeInsets getSystemGestureInsets() {
        // Each call converts the platform value again; nothing is cached between reads.
        return EdgeInsets.fromPlatform(platformInsets.getSystemGestureInsets());
    }

    @Override
    public EdgeInsets getMandatorySystemGestureInsets() {
        return EdgeInsets.fromPlatform(platformInsets.getMandatorySystemGestureInsets());
    }

    @Override
    public EdgeInsets getTappableElementInsets() {
        return EdgeInsets.fromPlatform(platformInsets.getTappableElementInsets());
    }
}
