/*
 * Wraps a platform DisplayCutout so that two wrappers compare and hash by the cutout they hold.
 */
package app.insets;

import android.view.DisplayCutout;

/**
 * The platform display cutout (API 28), compared by value.
 */
public final class DisplayCutoutInfo {
    public final DisplayCutout cutout;

    public DisplayCutoutInfo(DisplayCutout cutout) {
        this.cutout = cutout;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DisplayCutoutInfo && cutout.equals(((DisplayCutoutInfo) o).cutout);
    }

    @Override
    public int hashCode() {
        // Hashes the same cutout that equals compares, so equal wrappers always give equal hash
        // codes.
        return cutout.hashCode();
    }
}
