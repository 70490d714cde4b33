package app.insets;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Adds the light navigation bar switch on top of the status bar handling it inherits.
 */
public final class LegacyLightNavBarController extends WindowControllerApi23 {

    public LegacyLightNavBarController(Window window) {
        super(window);
    }

    @Override
    final public void setLightNavigationBar(boolean lightNavBars) {
        // Set the appropriate flags.
        if (lightNavBars) {
            // Light navigation bar, one should use a dark icon color on it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // As with the status bar, the light flag needs drawn bar backgrounds and a
            // non-translucent navigation bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            // Dark navigation bar, one should use a light icon color on it.
            View decorView = window.getDecorView();
            // Clears only the light navigation bit and keeps the other visibility flags.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

}
