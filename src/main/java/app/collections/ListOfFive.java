/*
 * Packs five arguments into an array for ImmutableLists.toUnmodifiableList, which returns them as
 * a list in argument order.
 */
package app.collections;

import java.util.List;

/**
 * Builds an unmodifiable list of five non-null elements.
 */
public final class ListOfFive {

    public static List listOf(
            final Object item1,
            final Object item2,
            final Object item3,
            final Object item4,
            final Object item5
    ) {
        // Any null argument makes requireNonNull throw NullPointerException before a list is
        // built.
        return ImmutableLists.toUnmodifiableList(new Object[]{item1, item2, item3,
                item4, item5});
    }
}
