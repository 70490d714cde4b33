/*
 * Delegates to Objects.equals and Arrays.hashCode; hash of no values is 1, and a null value counts
 * as 0.
 */
package util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Null-safe equality and hashing over several values.
 */
public final class ObjectsHelper {

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
