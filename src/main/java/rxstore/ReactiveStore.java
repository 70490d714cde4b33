/*
 * Turns the wrapper's blocking calls into SingleValue handles by running them through
 * CompletableFuture.supplyAsync on the scope's executor, so the caller's thread never touches the
 * file. In updateAsync, the transform's SingleValue is awaited with blockingGet inside updateData,
 * while the store's lock is held; its work finishes before the write, and if it fails, nothing is
 * written.
 */
package rxstore;

import java.util.concurrent.CompletableFuture;

import functions.Transform;
import prefs.StoreWrapper;
import rxvalue.SingleValue;
import scopes.ContextScope;

/**
 * The credential store's reads and updates, run on the scope's executor.
 */
public final class ReactiveStore {
    private final StoreWrapper store;
    private final ContextScope scope;

    public ReactiveStore(StoreWrapper store, ContextScope scope) {
        this.store = store;
        this.scope = scope;
    }

    /**
     * The current snapshot.
     */
    public SingleValue data() {
        // store::data runs on an executor thread; a failed load completes the future
        // exceptionally.
        return new SingleValue(2, CompletableFuture.supplyAsync(store::data, scope.executor));
    }

    /**
     * transform maps the current snapshot to a SingleValue of the new one; gives the new one.
     */
    public SingleValue updateAsync(Transform transform) {
        // transform must return a SingleValue; anything else fails the update with
        // ClassCastException before the write.
        return new SingleValue(2, CompletableFuture.supplyAsync(() -> store.updateData(
                snapshot -> ((SingleValue) transform.apply(snapshot)).blockingGet()), scope.executor));
    }
}
