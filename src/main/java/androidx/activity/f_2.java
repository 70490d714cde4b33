package androidx.activity;

import java.util.Objects;

/**
 * Small helpers: the names of the push service's states, and the null check of a listener.
 */
public final class f_2 {

    /**
     * The name of a service state: 1 started, 2 stopped.
     */
    public static String k(int state) {
        return state == 1 ? "STARTED" : "STOPPED";
    }

    /**
     * Throws NullPointerException when the value is null.
     */
    public static void h(Object value) {
        Objects.requireNonNull(value);
    }
}
