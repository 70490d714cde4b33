/*
 * Applies its Transform list in order to the snapshot LocalDataStore first reads, each migration
 * receiving the result of the one before.
 */
package datastore;

import java.util.List;

import functions.Transform;
import prefs.PreferenceSnapshot;

/**
 * Runs the migrations, each a Transform of the snapshot, on the data first read from the file.
 * The second argument is not used.
 */
public final class MigrationInitializer {
    private final List migrations;

    public MigrationInitializer(List migrations, Object unused) {
        this.migrations = migrations;
    }

    public PreferenceSnapshot run(PreferenceSnapshot data) {
        for (Object migration : migrations) {
            // Every element must be a Transform that returns a PreferenceSnapshot; an empty list
            // returns data unchanged.
            data = (PreferenceSnapshot) ((Transform) migration).apply(data);
        }
        return data;
    }
}
