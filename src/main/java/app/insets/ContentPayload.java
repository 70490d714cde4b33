/*
 * Wraps a DelegateHolder as the app's content payload. The field is set once, in the constructor.
 */
package app.insets;

import support.DelegateHolder;

/**
 * The app's own content payload: compat holds the platform ContentInfo it wraps.
 */
public final class ContentPayload {
    public final DelegateHolder compat;

    public ContentPayload(DelegateHolder compat) {
        this.compat = compat;
    }
}
