/*
 * Static helpers for the credential store: two null checks whose NullPointerException message
 * names the parameter or the expression, a combiner for two TaskContexts, a one-element list and a
 * maker of string preference keys.
 */
package common;

import java.util.Collections;
import java.util.List;

import coroutines.TaskContext;
import prefs.PrefKey;

/**
 * Small helpers of the credential store.
 */
public final class StoreHelpers {

    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkExpression(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static TaskContext combine(TaskContext first, TaskContext second) {
        return first.plus(second);
    }

    /**
     * Collections.singletonList is immutable, so any attempt to add to or remove from the result
     * throws.
     */
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * The store key of a string preference.
     */
    public static PrefKey stringKey(String name) {
        return new PrefKey(name);
    }
}
