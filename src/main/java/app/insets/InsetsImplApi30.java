/*
 * Insets backend for API 30 and later: per-type queries go straight to the platform WindowInsets,
 * and attaching to a view is overridden to do nothing.
 */
package app.insets;

import android.view.View;
import android.view.WindowInsets;

import graphics.EdgeInsets;

public final class InsetsImplApi30 extends InsetsImplApi29 {
    /**
     * Built with a null view, so no stable insets are read and no view is attached.
     */
    public static final InsetsCompat CONSUMED_INSETS =
            InsetsCompat.toCompat(WindowInsets.CONSUMED, null);

    public InsetsImplApi30(InsetsCompat host, WindowInsets platformInsets) {
        super(host, platformInsets);
    }

    @Override
    public EdgeInsets getInsetsForType(int typeMask) {
        return EdgeInsets.fromPlatform(platformInsets.getInsets(InsetsTypes.toPlatformType(typeMask)));
    }

    @Override
    public void attachToView(View view) {
    }
}
