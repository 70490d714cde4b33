/*
 * Adds nothing to InsetsImplWithWindow and passes both arguments straight through; the API 28 and
 * API 29 levels extend it.
 */
package app.insets;

import android.view.WindowInsets;

/**
 * Insets below API 28: only what InsetsImplWithWindow reads from the platform insets.
 */
public class InsetsImplBase extends InsetsImplWithWindow {

    public InsetsImplBase(InsetsCompat insets, WindowInsets platformInsets) {
        super(insets, platformInsets);
    }
}
