package de.priritor.commons.util;

import java.util.Collection;
import java.util.HashSet;

/**
 * Helpers for comparing collections.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Compares two collections by their distinct elements, ignoring order and duplicates.
     *
     * @return true if both hold the same elements; true if both are null, false if only one is null
     */
    public static <T> boolean containsSame(Collection<T> a, Collection<T> b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Copying into sets drops order and duplicates: [a, a, b] equals [b, a]. Elements need
        // consistent equals and hashCode.
        return new HashSet<>(a).equals(new HashSet<>(b));
    }
}
