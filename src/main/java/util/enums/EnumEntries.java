/*
 * Exposes a fixed array of enum constants as a list. Lookups go by ordinal instead of scanning: a
 * constant counts as present only if the slot at its ordinal holds that same instance, so entries
 * are expected in ordinal order.
 */
package util.enums;

import collections.BaseList;

import java.io.Serializable;
import java.util.Objects;

public final class EnumEntries extends BaseList implements Serializable {
    public final Enum[] entries;

    public EnumEntries(Enum[] entries) {
        this.entries = entries;
    }

    @Override
    public final int getSize() {
        return entries.length;
    }

    @Override
    public final Object get(int i) {
        int length = entries.length;
        if (i < 0 || i >= length) {
            throw new IndexOutOfBoundsException("index: " + i + ", size: " + length);
        }
        return entries[i];
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        Enum element = (Enum) obj;
        Objects.requireNonNull(element, "element");
        int ordinal = element.ordinal();
        Enum[] array = entries;
        Objects.requireNonNull(array, "<this>");
        // For entries A, B, C, B has ordinal 1 and entries[1] is B, so it matches; a constant of
        // another enum with ordinal 1 fails the identity check, and non-enum values, null
        // included, fail the instanceof test.
        Enum found = (ordinal < 0 || ordinal >= array.length) ? null : array[ordinal];
        return found == element;
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        Objects.requireNonNull(element, "element");
        int ordinal = element.ordinal();
        Enum[] array = entries;
        Objects.requireNonNull(array, "<this>");
        Enum found = (ordinal < 0 || ordinal >= array.length) ? null : array[ordinal];
        return found == element ? ordinal : -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        Objects.requireNonNull(element, "element");
        // Ordinal lookup checks a single slot, so the last index is the same as the first.
        return indexOf(element);
    }
}
