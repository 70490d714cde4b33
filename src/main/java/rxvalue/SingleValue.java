/*
 * Wraps a CompletableFuture. Each operator returns a new SingleValue over a derived future, so a
 * chain never changes the original, and nothing blocks until blockingGet.
 */
package rxvalue;

import java.util.concurrent.CompletableFuture;

import functions.Transform;

/**
 * One value, given now or by work still running. blockingGet waits for it and throws the work's
 * failure, wrapped in a CompletionException.
 */
public final class SingleValue {
    private final CompletableFuture<Object> future;

    /**
     * kind 1: content is the value; otherwise content is the CompletableFuture that gives it.
     */
    public SingleValue(int kind, Object content) {
        // Every operator here passes 2; any content that is not a CompletableFuture fails the cast
        // right here.
        future = kind == 1 ? CompletableFuture.completedFuture(content) : (CompletableFuture<Object>) content;
    }

    public SingleValue asStream() {
        return this;
    }

    public SingleValue map(Transform transform) {
        // transform runs once the value arrives, on the completing thread, or on the caller's
        // thread if the value is already there; if it throws, the new future fails.
        return new SingleValue(2, future.thenApply(transform::apply));
    }

    /**
     * A null value becomes defaultValue.
     */
    public SingleValue firstOrDefault(Object defaultValue) {
        // Only null is replaced; a failure passes through unchanged.
        return new SingleValue(2, future.thenApply(value -> value == null ? defaultValue : value));
    }

    /**
     * A failure becomes fallback.
     */
    public SingleValue onErrorReturn(Object fallback) {
        // Any earlier failure, one from map included, becomes fallback; a success passes through.
        // Order matters: onErrorReturn placed before firstOrDefault lets a null fallback be
        // defaulted too.
        return new SingleValue(2, future.exceptionally(failure -> fallback));
    }

    public Object blockingGet() {
        // join throws an unchecked CompletionException, never a checked exception.
        return future.join();
    }
}
