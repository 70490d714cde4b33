/*
 * An untyped holder; callers cast unwrap's result back to what they stored, as
 * DefaultContentReceiver does with ContentInfo.
 */
package support;

import app.insets.InsetsBuilderImpl;

/**
 * Holds a delegate object: a platform payload, an action bar host, or (from the numbered form)
 * the insets builder.
 */
public final class DelegateHolder {
    public final Object delegate;

    /**
     * The numbered form; its only use, (12, 0), holds the builder of the consumed insets, so the
     * numbers choose nothing else.
     */
    public DelegateHolder(int kind, int flags) {
        // Both arguments are ignored; each call makes a new InsetsBuilderImpl.
        this.delegate = new InsetsBuilderImpl();
    }

    public DelegateHolder(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the held object, e.g. the platform ContentInfo of a wrapped payload.
     */
    public Object unwrap() {
        return delegate;
    }
}
