/*
 * Abstract setters for light status and navigation bars; InsetsTest drives each subclass through
 * setting and clearing both, one bar at a time.
 */
package control;

/**
 * Switches the light appearance of the status and navigation bars of a window.
 */
public abstract class BarAppearanceController {

    /**
     * Every subclass passes 5; nothing reads it.
     */
    protected BarAppearanceController(int kind) {
    }

    public abstract void setLightStatusBar(boolean lightStatusBars);

    public abstract void setLightNavigationBar(boolean lightNavBars);
}
