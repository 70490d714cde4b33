/*
 * Returns a new InsetsCompat on every call, with no platform insets behind it.
 */
package app.insets;

/**
 * Builds insets that hold no platform insets, so every edge reads zero.
 */
public final class InsetsBuilderImpl {

    public InsetsCompat build() {
        return new InsetsCompat();
    }
}
