/*
 * Two static helpers: one returns a view's context unchanged, the other reads a boolean theme
 * attribute and falls back to a default.
 */
package helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * The context and theme flag that LineHeightTextView reads.
 */
public final class ThemeHelper {

    /**
     * The context a view is built with. The app declares no theme overlay attribute for its
     * views, so the given context is used as it is.
     */
    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return context;
    }

    /**
     * The boolean the theme sets for attr, or defaultValue when the theme sets none.
     */
    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; an attribute that is set but is
        // not a boolean also gives defaultValue.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            // A boolean attribute stores true as any non-zero data, so this compares with zero,
            // not with 1.
            return value.data != 0;
        }
        return defaultValue;
    }
}
