/*
 * A mutable PreferenceSnapshot that shares the map it is given: asMap returns that same map and
 * set writes into it, so changes show to every holder of the map.
 */
package prefs;

import java.util.Map;

/**
 * A snapshot over a map that set changes. frozen marks the snapshots the store reads from its
 * file; nothing sets values in those, so the flag is not kept.
 */
public final class EditablePreferences extends PreferenceSnapshot {
    private final Map map;

    /**
     * frozen is ignored, and the map is not copied.
     */
    public EditablePreferences(Map map, boolean frozen) {
        this.map = map;
    }

    @Override
    public Map asMap() {
        return map;
    }

    @Override
    public Object get(PrefKey key) {
        return map.get(key);
    }

    public void set(PrefKey key, Object value) {
        map.put(key, value);
    }
}
