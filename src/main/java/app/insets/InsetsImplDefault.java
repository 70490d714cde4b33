/*
 * Baseline insets backend with no platform data: every inset getter reports none and both flags
 * report false. Equality and hashing are computed from the getters, so a subclass that overrides
 * them changes both. The gesture and stable getters defer to getSystemInsets, so overriding that
 * one method moves all three.
 */
package app.insets;

import android.view.View;

import graphics.EdgeInsets;
import support.DelegateHolder;
import util.ObjectsHelper;

public class InsetsImplDefault {
    /**
     * Each getter in this chain returns its host unless a subclass overrides it, so the result is
     * the built object itself unless its backend overrides one of them.
     */
    public static final InsetsCompat CONSUMED = ((InsetsBuilderImpl) new DelegateHolder(12, 0).delegate).build()
            .impl.getInsets().impl.getInsetsIgnoringVisibility().impl.getInsetsForWindow();
    public final InsetsCompat insets;

    public InsetsImplDefault(InsetsCompat insets) {
        this.insets = insets;
    }

    public InsetsCompat inset(int left, int top, int right, int bottom) {
        // Ignores the amounts and hands back the shared CONSUMED instance.
        return CONSUMED;
    }

    public boolean isRound() {
        return false;
    }

    public void setSystemInsets(EdgeInsets insets) {
    }

    public boolean isVisible() {
        return false;
    }

    public DisplayCutoutInfo getDisplayCutout() {
        return null;
    }

    public InsetsCompat getInsets() {
        return insets;
    }

    public InsetsCompat getInsetsIgnoringVisibility() {
        return insets;
    }

    public InsetsCompat getInsetsForWindow() {
        return insets;
    }

    public void setInsetsArray(EdgeInsets[] insetsArray) {
    }

    public void setStableInsets(InsetsCompat stableInsets) {
    }

    public void attachToView(View view) {
    }

    public EdgeInsets getMandatorySystemGestureInsets() {
        return getSystemInsets();
    }

    public EdgeInsets getSystemGestureInsets() {
        return getSystemInsets();
    }

    public EdgeInsets getSystemInsets() {
        return EdgeInsets.NONE;
    }

    public EdgeInsets getStableInsets() {
        return getSystemInsets();
    }

    public EdgeInsets getTappableElementInsets() {
        return EdgeInsets.NONE;
    }

    /**
     * The mask is ignored here, so every type reads as no insets.
     */
    public EdgeInsets getInsetsForType(int typeMask) {
        return EdgeInsets.NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InsetsImplDefault)) {
            return false;
        }
        InsetsImplDefault that = (InsetsImplDefault) o;
        // Compares the same five values that hashCode mixes, so equal objects also get equal
        // hashes.
        return isVisible() == that.isVisible()
                && isRound() == that.isRound()
                && ObjectsHelper.equal(getSystemInsets(), that.getSystemInsets())
                && ObjectsHelper.equal(getTappableElementInsets(), that.getTappableElementInsets())
                && ObjectsHelper.equal(getDisplayCutout(), that.getDisplayCutout());
    }

    @Override
    public int hashCode() {
        return ObjectsHelper.hash(isVisible(), isRound(),
                getSystemInsets(), getTappableElementInsets(), getDisplayCutout());
    }
}
