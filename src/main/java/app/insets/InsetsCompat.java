package app.insets;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

import graphics.EdgeInsets;
import util.ObjectsHelper;

public final class InsetsCompat {
    /**
     * From API 30 the platform's consumed insets are wrapped; below that the default fallback is
     * used.
     */
    public static final InsetsCompat CONSUMED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? InsetsImplApi30.CONSUMED_INSETS : InsetsImplDefault.CONSUMED;
    public final InsetsImplDefault impl;

    public InsetsCompat() {
        impl = new InsetsImplDefault(this);
    }

    /**
     * Chooses the implementation by API level, highest first; each branch relies on platform calls
     * from its own level.
     */
    public InsetsCompat(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            impl = new InsetsImplApi30(this, insets);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            impl = new InsetsImplApi29(this, insets);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            impl = new InsetsImplApi28(this, insets);
        } else {
            impl = new InsetsImplBase(this, insets);
        }
    }

    public static InsetsCompat toCompat(WindowInsets windowInsets,
                                        View view) {
        // Null platform insets throw NullPointerException here.
        InsetsCompat insets = new InsetsCompat(Objects.requireNonNull(windowInsets));
        // Stable insets and the root view are only taken from a view attached to a window;
        // otherwise the insets stand alone.
        if (view != null && ViewAttachHelper.isAttachedToWindow(view)) {
            insets.impl.setStableInsets(RootInsetsHelper.getRootWindowInsets(view));
            insets.impl.attachToView(view.getRootView());
        }
        return insets;
    }

    /**
     * Hands the view's platform insets to the listener and gives the platform its result, or the
     * insets consumed when the result holds no platform insets. A null listener removes it.
     */
    public static void setOnApplyInsetsListener(View view, OnApplyInsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            WindowInsets result = listener.onApplyWindowInsets(v, toCompat(insets, v)).toWindowInsets();
            return result != null ? result : insets.consumeSystemWindowInsets();
        });
    }

    /**
     * Each edge is clamped at zero. Example: edges 10,20,0,5 minus 4,30,1,5 give 6,0,0,0. When no
     * edge changes, the given insets come back.
     */
    public static EdgeInsets subtractInsets(EdgeInsets insets, int left, int top, int right, int bottom) {
        int leftRemainder = Math.max(0, insets.left - left);
        int topRemainder = Math.max(0, insets.top - top);
        int rightRemainder = Math.max(0, insets.right - right);
        int bottomRemainder = Math.max(0, insets.bottom - bottom);
        return (leftRemainder == insets.left && topRemainder == insets.top && rightRemainder == insets.right
                && bottomRemainder == insets.bottom)
                ? insets : EdgeInsets.of(leftRemainder, topRemainder, rightRemainder, bottomRemainder);
    }

    public WindowInsets toWindowInsets() {
        // Null when the implementation holds no platform insets, as with InsetsImplDefault.
        return (impl instanceof InsetsImplWithWindow)
                ? ((InsetsImplWithWindow) impl).platformInsets : null;
    }

    /**
     * Returns the top system window inset in pixels.
     */
    public final int getTop() {
        return impl.getSystemInsets().top;
    }

    /**
     * Returns the right system window inset in pixels.
     */
    public final int getRight() {
        return impl.getSystemInsets().right;
    }

    /**
     * Returns the bottom system window inset in pixels.
     */
    public final int getBottom() {
        return impl.getSystemInsets().bottom;
    }

    /**
     * Returns the left system window inset in pixels.
     */
    public final int getLeft() {
        return impl.getSystemInsets().left;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InsetsCompat)) {
            return false;
        }

        // Equality is delegated entirely to the implementation objects.
        return ObjectsHelper.equal(impl, ((InsetsCompat) o).impl);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only impl.
        return impl == null ? 0 : impl.hashCode();
    }
}
