package app.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Copies an array into an unmodifiable list.
 */
public final class ImmutableLists {

    public static List toUnmodifiableList(final Object[] array) {
        // Copies into a new list, so later writes to the array do not show through.
        final List<Object> list = new ArrayList<>(array.length);

        // Every element must be non-null.
        for (final Object element : array) {
            // A null element stops the copy with NullPointerException, and nothing is returned.
            Objects.requireNonNull(element);
            list.add(element);
        }

        return Collections.unmodifiableList(list);
    }
}
