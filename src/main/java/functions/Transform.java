/*
 * An untyped one-argument function; callers cast both the argument and the result.
 */
package functions;

/**
 * A function from one value to another: the credential store's key lookups and updates.
 */
public interface Transform {
    Object apply(Object value);
}
