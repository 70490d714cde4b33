/*
 * Gives LocalDataStore its file through a FileProducerAdapter; the path is computed anew on each
 * call, on the first read and on every write.
 */
package datastore;

import java.io.File;

/**
 * The file of a LocalDataStore, asked for only when the store first needs it.
 */
public final class FileSource {
    private final FileProducerAdapter adapter;

    public FileSource(FileProducerAdapter adapter) {
        this.adapter = adapter;
    }

    public File file() {
        return adapter.produce();
    }
}
