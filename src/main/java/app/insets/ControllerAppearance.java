/*
 * Switches the light status bar flag and the light navigation bar flag on a
 * WindowInsetsController, one flag per call.
 */
package app.insets;

import android.view.WindowInsetsController;

/**
 * Sets and clears the light status and navigation bar appearance on a WindowInsetsController
 * (API 30), leaving the other appearance flags as they are.
 */
public final class ControllerAppearance {

    public static void setLightStatusBars(WindowInsetsController controller) {
        // The second argument is the mask of flags to change, so only this flag moves. Passing the
        // flag as the value as well sets it.
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void clearLightStatusBars(WindowInsetsController controller) {
        // A value of 0 under the same one-flag mask clears just that flag and keeps the other
        // appearance bits as they are.
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void clearLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
