package de.priritor.atlasuser.api.user;

import java.util.Comparator;

/**
 * The order of search results.
 */
public final class SortBy {

    /**
     * String.valueOf turns a null name into the text "null" instead of failing. Equal names, e.g.
     * "Bob" and "bob" in directories 1 and 5, are ordered by directory ID.
     */
    private static final SortBy NAME = new SortBy("name",
            Comparator.comparing((AtlasUser user) -> String.valueOf(user.getName()), String.CASE_INSENSITIVE_ORDER)
                    .thenComparingLong(user -> user.getReference().getDirectoryId()));

    private final String field;
    private final Comparator<AtlasUser> comparator;

    private SortBy(String field, Comparator<AtlasUser> comparator) {
        this.field = field;
        this.comparator = comparator;
    }

    /**
     * @return Sorting by user name, ignoring case; equal names in directory ID order.
     */
    public static SortBy name() {
        // One shared instance is returned, because its comparator holds no state.
        return NAME;
    }

    public Comparator<AtlasUser> getComparator() {
        return comparator;
    }

    @Override
    public String toString() {
        return field;
    }
}
