/*
 * Checks EnumEntries as a List over an enum's values(): equality with a plain list, lookup by
 * index, and membership limited to constants of that same enum, with out-of-range indexes
 * throwing.
 */
package util.enums;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * EnumEntries as a list over an enum's constants.
 */
public class EnumEntriesTest {
    enum Color { RED, GREEN }

    enum Other { A, B }

    @Test
    public void looksUpConstantsByOrdinal() {
        EnumEntries entries = new EnumEntries(Color.values());
        assertEquals(Arrays.asList(Color.RED, Color.GREEN), entries);
        assertEquals(Color.GREEN, entries.get(1));
        assertTrue(entries.contains(Color.RED));
        // Another enum's constant with a matching ordinal, and a non-enum, are not entries.
        assertFalse(entries.contains(Other.A));
        assertFalse(entries.contains("RED"));
        assertEquals(1, entries.indexOf(Color.GREEN));
        assertEquals(-1, entries.indexOf(Other.B));
        assertEquals(1, entries.lastIndexOf(Color.GREEN));
        // null is never an entry, so lastIndexOf gives -1 instead of throwing.
        assertEquals(-1, entries.lastIndexOf(null));
        assertThrows(IndexOutOfBoundsException.class, () -> entries.get(2));
        // assertThrows also accepts subclasses, so an ArrayIndexOutOfBoundsException from the
        // array would pass these two checks as well.
        assertThrows(IndexOutOfBoundsException.class, () -> entries.get(-1));
    }
}
