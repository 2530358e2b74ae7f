/*
 * Checks that ListOfFive.listOf returns its five arguments as a list in the order given.
 */
package app.collections;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListOfFiveTest {

    @Test
    public void listOfKeepsFiveItemsInOrder() {
        List<?> list = ListOfFive.listOf("a", "b", "c", "d", "e");

        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), list);
    }
}
