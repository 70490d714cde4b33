package app.insets;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class WindowControllerApi23 extends WindowControllerBase {

    // Applies the modification to the actual window.
    @Override
    final public void setLightStatusBar(boolean lightStatusBars) {
        // Set the appropriate flags.
        if (lightStatusBars) {
            // Light status bar, one should use a dark text color on it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The light status bar flag only takes effect when the window draws its own bar
            // backgrounds and is not translucent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // Dark status bar, one should use a light text color on it.
            View decorView = window.getDecorView();
            // Clears only the light status bit and keeps every other visibility flag.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() &
                    ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    protected WindowControllerApi23(Window window) {
        super(window);
    }
}
