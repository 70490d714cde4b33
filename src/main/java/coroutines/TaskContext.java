/*
 * A keyed set of context elements, combined with plus. Each element registers itself under its own
 * key, so a combined context maps each key to an element it was built from.
 */
package coroutines;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of elements, at most one per key, that the credential store's work runs with. An element
 * is itself a context holding only itself.
 */
public class TaskContext {
    /**
     * LinkedHashMap keeps keys in insertion order; plus copies the maps into a new context, so
     * neither operand changes.
     */
    private final Map<Object, TaskContext> elements = new LinkedHashMap<>();

    private TaskContext() {
    }

    protected TaskContext(Object key) {
        elements.put(key, this);
    }

    /**
     * The element under the key, or null when there is none.
     */
    public final TaskContext get(Object key) {
        return elements.get(key);
    }

    /**
     * Both contexts in one; on equal keys the element of other wins.
     */
    public final TaskContext plus(TaskContext other) {
        TaskContext combined = new TaskContext();
        combined.elements.putAll(elements);
        // This putAll runs second and overwrites shared keys, so a dispatcher in other replaces
        // one already in this context.
        combined.elements.putAll(other.elements);
        return combined;
    }
}
