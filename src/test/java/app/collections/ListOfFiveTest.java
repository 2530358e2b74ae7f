package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListOfFiveTest {

    @Test
    public void listOfKeepsFiveItemsInOrder() {
        List<?> list = ListOfFive.listOf("a", "b", "c", "d", "e");

        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), list);
    }

    @Test
    public void listOfRefusesNull() {
        assertThrows(NullPointerException.class, () -> ListOfFive.listOf("a", "b", null, "d", "e"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listRefusesWrites() {
        List<Object> list = ListOfFive.listOf(1, 2, 3, 4, 5);

        assertThrows(UnsupportedOperationException.class, () -> list.add(6));
        assertThrows(UnsupportedOperationException.class, () -> list.set(0, 0));
        assertThrows(UnsupportedOperationException.class, () -> list.remove(0));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), list);
    }
}
