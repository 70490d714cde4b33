/*
 * Transform that turns a preference snapshot into an editable copy with one key set to a fixed
 * string, leaving the input snapshot unchanged.
 */
package app.meeting;

import java.util.LinkedHashMap;
import java.util.Map;

import common.StoreHelpers;
import functions.Transform;
import prefs.EditablePreferences;
import prefs.PrefKey;
import prefs.PreferenceSnapshot;
import rxvalue.SingleValue;

public final class PreferenceUpdate implements Transform {

    public final PrefKey key;
    public final String value;

    public PreferenceUpdate(PrefKey key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Object apply(Object o) {
        PreferenceSnapshot old = (PreferenceSnapshot) o;

        Map map = old.asMap();
        StoreHelpers.checkParameter(map, "<this>");
        // Copying into a new LinkedHashMap keeps the old snapshot's map untouched by the set below
        // and preserves its entry order.
        LinkedHashMap linkedHashMap = new LinkedHashMap(map);
        EditablePreferences mutable = new EditablePreferences(linkedHashMap, false);

        StoreHelpers.checkParameter(key, "key");
        mutable.set(key, value);
        return new SingleValue(1, mutable);
    }
}
