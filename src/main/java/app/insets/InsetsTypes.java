/*
 * Translates the compat insets type bit mask into the platform WindowInsets.Type mask, one bit at
 * a time.
 */
package app.insets;

import android.view.WindowInsets;

/**
 * Insets type masks: the compat bits, from 1 (status bars) to 128 (display cutout), and their
 * platform types.
 */
public final class InsetsTypes {

    /**
     * Maps each compat bit set in typeMask to the platform type (API 30); unknown bits are
     * dropped.
     */
    public static int toPlatformType(int typeMask) {
        // Index i holds the platform type for compat bit 1 << i, so this order has to match the
        // compat bit order.
        int[] platformTypes = {WindowInsets.Type.statusBars(), WindowInsets.Type.navigationBars(),
                WindowInsets.Type.captionBar(), WindowInsets.Type.ime(), WindowInsets.Type.systemGestures(),
                WindowInsets.Type.mandatorySystemGestures(), WindowInsets.Type.tappableElement(),
                WindowInsets.Type.displayCutout()};
        int result = 0;
        for (int i = 0; i < platformTypes.length; i++) {
            // Example: typeMask 9 sets bits 0 and 3 and gives statusBars() | ime(). Bits 8 and
            // above have no entry and are skipped.
            if ((typeMask & (1 << i)) != 0) {
                result |= platformTypes[i];
            }
        }
        return result;
    }
}
