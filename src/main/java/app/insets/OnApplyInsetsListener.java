/*
 * Callback that receives a view's insets and returns the insets to pass on.
 */
package app.insets;

import android.view.View;

public interface OnApplyInsetsListener {

    InsetsCompat onApplyWindowInsets(View v, InsetsCompat insets);
}
