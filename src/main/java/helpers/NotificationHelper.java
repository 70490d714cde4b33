package helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.Objects;

/**
 * Small helpers: a named null check, and the context and theme flag that LineHeightTextView
 * reads.
 */
public final class NotificationHelper {

    /**
     * Throws NullPointerException, naming the value, when it is null.
     */
    public static void checkNotNull(Object value, String name) {
        Objects.requireNonNull(value, name);
    }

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
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
