/*
 * Base class of view properties. Subclasses supply getValueForView, and the four fields, set once
 * in the constructor, describe how the value is keyed, typed, reported and limited by API level.
 */
package app.insets;

import android.view.View;

/**
 * A view property that getValueForView reads from a view. It is described by its tag key, its
 * value type, the accessibility content change type it reports and the first API level that has
 * it.
 */
public abstract class ViewProperty {
    public final int tagKey;
    public final Class<?> type;
    public final int changeType;
    public final int minimumSdk;

    public ViewProperty(int tagKey, Class<?> type, int changeType, int minimumSdk) {
        this.tagKey = tagKey;
        this.type = type;
        this.changeType = changeType;
        this.minimumSdk = minimumSdk;
    }

    public abstract Object getValueForView(View view);
}
