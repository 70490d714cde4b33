/*
 * An abstract read view: asMap gives the whole mapping that PreferencesSerializer writes, and get
 * gives one value.
 */
package prefs;

import java.util.Map;

/**
 * The preferences of the credential store at one time, by PrefKey.
 */
public abstract class PreferenceSnapshot {
    public abstract Map asMap();

    /**
     * The value under the key, or null.
     */
    public abstract Object get(PrefKey key);
}
