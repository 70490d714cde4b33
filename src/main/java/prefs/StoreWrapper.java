/*
 * A thin forwarder. The copying constructor shares the inner LocalDataStore, so every wrapper
 * built from one store reads and updates the same cache and file, under the same lock.
 */
package prefs;

import datastore.LocalDataStore;
import functions.Transform;

/**
 * Forwards to a LocalDataStore, given directly or through another wrapper.
 */
public final class StoreWrapper {
    private final LocalDataStore store;

    public StoreWrapper(LocalDataStore store) {
        this.store = store;
    }

    public StoreWrapper(StoreWrapper wrapper) {
        this(wrapper.store);
    }

    public PreferenceSnapshot data() {
        return store.data();
    }

    public PreferenceSnapshot updateData(Transform transform) {
        return store.updateData(transform);
    }
}
