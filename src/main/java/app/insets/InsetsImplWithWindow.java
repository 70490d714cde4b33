/*
 * Reads visibility, roundness, system window insets and stable insets from a held WindowInsets on
 * each call, on top of InsetsImplDefault. The inset method leaves this object unchanged: it builds
 * a new InsetsCompat from platform insets whose system window insets are smaller.
 */
package app.insets;

import android.view.WindowInsets;

import graphics.EdgeInsets;

/**
 * Insets backed by platform WindowInsets: the system and stable insets, the visibility and the
 * roundness are read from them.
 */
public class InsetsImplWithWindow extends InsetsImplDefault {
    /**
     * Set once in the constructor. Every getter reads it again on each call.
     */
    public final WindowInsets platformInsets;

    public InsetsImplWithWindow(InsetsCompat insets, WindowInsets platformInsets) {
        super(insets);
        this.platformInsets = platformInsets;
    }

    /**
     * Consumed platform insets are no longer visible to the views below, like the default
     * fallback.
     */
    @Override
    public boolean isVisible() {
        return !platformInsets.isConsumed();
    }

    @Override
    public boolean isRound() {
        return platformInsets.isRound();
    }

    /**
     * The platform insets with their system window insets shrunk by the amounts, clamped at zero.
     */
    @Override
    public InsetsCompat inset(int left, int top, int right, int bottom) {
        // Example: a system top inset of 24 shrunk by 10 leaves 14 in rest.top.
        EdgeInsets rest = InsetsCompat.subtractInsets(getSystemInsets(), left, top, right, bottom);
        // replaceSystemWindowInsets returns a new WindowInsets in which only the system window
        // insets differ. The result is wrapped with null as the second argument of toCompat.
        return InsetsCompat.toCompat(platformInsets.replaceSystemWindowInsets(rest.left, rest.top, rest.right,
                rest.bottom), null);
    }

    @Override
    public EdgeInsets getSystemInsets() {
        return EdgeInsets.of(platformInsets.getSystemWindowInsetLeft(), platformInsets.getSystemWindowInsetTop(),
                platformInsets.getSystemWindowInsetRight(), platformInsets.getSystemWindowInsetBottom());
    }

    @Override
    public EdgeInsets getStableInsets() {
        return EdgeInsets.of(platformInsets.getStableInsetLeft(), platformInsets.getStableInsetTop(),
                platformInsets.getStableInsetRight(), platformInsets.getStableInsetBottom());
    }
}
