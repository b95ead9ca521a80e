package de.priritor.commons.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for building sets.
 */
public final class SetUtil {

    private SetUtil() {
    }

    /**
     * @return an unmodifiable set of the given values, in the given order
     */
    public static Set<String> of(String... values) {
        // LinkedHashSet keeps the order of first occurrence and drops duplicates: of("b", "a",
        // "b") iterates b, a.
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }
}
