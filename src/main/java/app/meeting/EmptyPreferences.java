/*
 * Preference snapshot that holds nothing: every key reads null and each call to the map view gets
 * a new empty map.
 */
package app.meeting;

import java.util.HashMap;
import java.util.Map;

import prefs.PrefKey;
import prefs.PreferenceSnapshot;

public final class EmptyPreferences extends PreferenceSnapshot {

    @Override
    public Map asMap() {
        return new HashMap();
    }

    @Override
    public Object get(PrefKey key) {
        return null;
    }
}
