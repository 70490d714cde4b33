/*
 * Converts between a java.util.Properties file and a PreferenceSnapshot keyed by PrefKey: readFrom
 * wraps each property name in a PrefKey, and writeTo writes each key's name back. Only string
 * values pass through both ways.
 */
package datastore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import prefs.EditablePreferences;
import prefs.PrefKey;
import prefs.PreferenceSnapshot;

/**
 * The credential store's file format: its string preferences as a properties file.
 */
public final class PreferencesSerializer {

    public PreferenceSnapshot readFrom(InputStream input) throws IOException {
        Properties properties = new Properties();
        properties.load(input);
        LinkedHashMap map = new LinkedHashMap();
        // stringPropertyNames skips entries whose key or value is not a String; everything loaded
        // from a file is a string.
        for (String name : properties.stringPropertyNames()) {
            map.put(new PrefKey(name), properties.getProperty(name));
        }
        // A new EditablePreferences over this map, in the order stringPropertyNames gave.
        return new EditablePreferences(map, true);
    }

    public void writeTo(PreferenceSnapshot snapshot, OutputStream output) throws IOException {
        Properties properties = new Properties();
        for (Object entry : snapshot.asMap().entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            // Every value must be a String, or the cast throws ClassCastException before store
            // writes anything.
            properties.setProperty(((PrefKey) e.getKey()).name, (String) e.getValue());
        }
        // With a null comment, store still writes its timestamp line, and it escapes keys and
        // values in the properties format.
        properties.store(output, null);
    }
}
