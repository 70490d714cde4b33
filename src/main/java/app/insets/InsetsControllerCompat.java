package app.insets;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Sets bar appearance through both the decor view visibility flags and the WindowInsetsController,
 * so both reflect the requested state.
 */
public final class InsetsControllerCompat extends control.BarAppearanceController {
    public final WindowInsetsController insetsController;
    public final Window window;

    public InsetsControllerCompat(Window window) {
        super(5);
        // Window.getInsetsController exists only from API 30, so this class needs API 30 or
        // higher.
        this.insetsController = window.getInsetsController();
        this.window = window;
    }

    @Override
    final public void setLightNavigationBar(boolean lightNavBars) {
        // Set the appropriate flags.
        if (lightNavBars) {
            // Light navigation bar, one should use a dark icon color on it.
            if (window != null) {
                // Read-modify-write: only the light navigation bit changes, other visibility flags
                // stay.
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            // The controller is updated after the legacy flags for the same requested state.
            ControllerAppearance.setLightNavigationBars(insetsController);
        } else {
            // Dark navigation bar, one should use a light icon color on it.
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            ControllerAppearance.clearLightNavigationBars(insetsController);
        }
    }

    // Applies the modification to the actual window.
    @Override
    final public void setLightStatusBar(boolean lightStatusBars) {
        // Set the appropriate flags.
        if (lightStatusBars) {
            // Light status bar, one should use a dark text color on it.
            if (window != null) {
                // Read-modify-write: only the light status bit changes, other visibility flags
                // stay.
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            ControllerAppearance.setLightStatusBars(insetsController);
        } else {
            // Dark status bar, one should use a light text color on it.
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            // The controller is cleared after the legacy flag so both paths agree.
            ControllerAppearance.clearLightStatusBars(insetsController);
        }
    }

}
