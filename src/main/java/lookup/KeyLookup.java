/*
 * A Transform that reads one PrefKey; apply's argument must be a PreferenceSnapshot, or the cast
 * throws ClassCastException.
 */
package lookup;

import functions.Transform;
import prefs.PrefKey;
import prefs.PreferenceSnapshot;

/**
 * Maps a snapshot to its value under the key, or null.
 */
public final class KeyLookup implements Transform {
    private final PrefKey key;

    public KeyLookup(PrefKey key) {
        this.key = key;
    }

    @Override
    public Object apply(Object snapshot) {
        return ((PreferenceSnapshot) snapshot).get(key);
    }
}
