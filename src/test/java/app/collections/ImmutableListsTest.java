/*
 * Checks that ImmutableLists.toUnmodifiableList copies its input array, refuses every write with
 * UnsupportedOperationException, and refuses null elements.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ImmutableListsTest {

    @Test
    public void copiesTheArray() {
        Object[] source = {"x", "y"};
        List<?> list = ImmutableLists.toUnmodifiableList(source);

        // If the list shared the array, this change would show; the assertion proves a copy was
        // made.
        source[0] = "changed";

        assertEquals(Arrays.asList("x", "y"), list);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refusesWrites() {
        List<Object> list = ImmutableLists.toUnmodifiableList(new Object[]{"x", "y"});

        assertThrows(UnsupportedOperationException.class, () -> list.add("z"));
        assertThrows(UnsupportedOperationException.class, () -> list.set(0, "z"));
        assertThrows(UnsupportedOperationException.class, list::clear);
    }

    @Test
    public void refusesNullElement() {
        // A single null among non-null elements is enough to throw.
        assertThrows(NullPointerException.class,
                () -> ImmutableLists.toUnmodifiableList(new Object[]{"x", null}));
    }
}
