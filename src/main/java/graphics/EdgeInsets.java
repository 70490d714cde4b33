/*
 * An immutable value of four pixel edges, built only through of or fromPlatform; equals and
 * hashCode use all four fields, so equal edges compare equal in assertions and maps.
 */
package graphics;

import android.graphics.Insets;

/**
 * Four edge insets in pixels, compared by value.
 */
public final class EdgeInsets {
    /**
     * The all-zero insets, built through of like any other instance, so equals matches any other
     * zero insets.
     */
    public static final EdgeInsets NONE = of(0, 0, 0, 0);
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private EdgeInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static EdgeInsets of(int left, int top, int right, int bottom) {
        return new EdgeInsets(left, top, right, bottom);
    }

    /**
     * Copies the edges of the platform insets (API 29).
     */
    public static EdgeInsets fromPlatform(Insets insets) {
        return of(insets.left, insets.top, insets.right, insets.bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EdgeInsets)) {
            return false;
        }
        EdgeInsets that = (EdgeInsets) o;
        // All four edges must match; any object that is not an EdgeInsets, null included, is
        // unequal.
        return left == that.left && top == that.top && right == that.right && bottom == that.bottom;
    }

    @Override
    public int hashCode() {
        // Base-31 polynomial over the edges: for example, (1, 2, 3, 4) gives ((1*31+2)*31+3)*31+4
        // = 31810; large values wrap around as int.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }
}
