/*
 * A key compared by name only, so two PrefKeys built from the same string are equal and hash alike
 * in the store's map. The int constructor ignores its argument and names the service's shared
 * preferences file, whose entry names are the fields below.
 */
package prefs;

import android.content.Context;

/**
 * A preference key. As a store key (StoreHelpers.stringKey) it names one string of the
 * credential store; PrefKey(9) holds the names of the push service's settings, kept in the shared
 * preferences "PRIVLINE_SERVICE_KEY".
 */
public final class PrefKey {
    public final String name;

    // Keys of the push service's settings.
    public final String regularLogKey = "regularLogInterval";
    public final String unknownhostKey = "debugUnknownhostLog";
    public final String serviceStateKey = "serviceState";
    public final String usernameKey = "username";

    public PrefKey(String name) {
        this.name = name;
    }

    public PrefKey(int settings) {
        // The argument is ignored; every int-built key has the same name and is equal to every
        // other.
        this("PRIVLINE_SERVICE_KEY");
    }

    /**
     * The user saved at the last login, or "" when none is saved.
     */
    public final String getSavedUsername(Context context) {
        // Reads from the shared preferences file called name, private to the app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(usernameKey, "");
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only name; the four entry-name fields play no part.
        return o instanceof PrefKey && name.equals(((PrefKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
