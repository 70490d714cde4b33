/*
 * An AbstractList base whose size() always delegates to getSize(); subclasses also supply
 * get(int).
 */
package collections;

import java.util.AbstractList;

/**
 * Read-only list whose size comes from getSize().
 */
public abstract class BaseList extends AbstractList<Object> {

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
