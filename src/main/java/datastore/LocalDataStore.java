/*
 * Keeps a cached PreferenceSnapshot, loaded by PreferencesSerializer from the file FileSource
 * gives and passed through each MigrationInitializer in list order. Both methods are synchronized
 * on the store, so a load and a write never overlap. updateData reads through data(), so the first
 * update also loads and migrates the file before transforming it.
 */
package datastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import functions.Transform;
import prefs.PreferenceSnapshot;
import scopes.ContextScope;

/**
 * Preferences kept in one file: read once on first use (no file reads as empty), rewritten on
 * each update. Calls run on the caller's thread, one at a time; the scope is the caller's.
 */
public final class LocalDataStore {
    private final FileSource source;
    private final List initializers;
    private final PreferencesSerializer serializer;
    /**
     * Null until the first data() call; after that, only updateData replaces it, and only after a
     * successful write.
     */
    private PreferenceSnapshot current;

    /**
     * scope is not kept; every call runs on the thread that makes it.
     */
    public LocalDataStore(FileSource source, List initializers, PreferencesSerializer serializer, ContextScope scope) {
        this.source = source;
        this.initializers = initializers;
        this.serializer = serializer;
    }

    public synchronized PreferenceSnapshot data() {
        if (current == null) {
            File file = source.file();
            // A missing file reads as an empty stream, which Properties loads as no entries, so
            // the first run starts from an empty snapshot.
            try (InputStream input = file.exists() ? new FileInputStream(file) : InputStream.nullInputStream()) {
                PreferenceSnapshot data = serializer.readFrom(input);
                for (Object initializer : initializers) {
                    // Each element must be a MigrationInitializer, or the cast throws
                    // ClassCastException; current then stays null and the next call loads the file
                    // again.
                    data = ((MigrationInitializer) initializer).run(data);
                }
                current = data;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return current;
    }

    /**
     * Writes the transformed snapshot; it becomes the data only once written.
     */
    public synchronized PreferenceSnapshot updateData(Transform transform) {
        PreferenceSnapshot updated = (PreferenceSnapshot) transform.apply(data());
        // FileOutputStream truncates the file on open; if the write throws, current keeps the
        // previous snapshot.
        try (OutputStream output = new FileOutputStream(source.file())) {
            serializer.writeTo(updated, output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        current = updated;
        return updated;
    }
}
