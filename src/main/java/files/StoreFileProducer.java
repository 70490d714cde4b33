/*
 * Builds the store's file path from the context's files dir and the name plus ".preferences"; for
 * example, name "x" gives x.preferences in that dir.
 */
package files;

import android.content.Context;

import java.io.File;

/**
 * Gives the file of a named store in the app's files dir.
 */
public final class StoreFileProducer {
    private final Context context;
    private final String name;

    public StoreFileProducer(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public File produce() {
        // A new File on each call; nothing is created on disk here.
        return new File(context.getFilesDir(), name + ".preferences");
    }
}
