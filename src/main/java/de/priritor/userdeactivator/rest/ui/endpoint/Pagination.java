/*
 * Turns a zero-based page number, page size and sort flag into offset and limit. A null or
 * out-of-range value falls back to the default, and a null sort flag means ascending.
 */
package de.priritor.userdeactivator.rest.ui.endpoint;

public class Pagination {
    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = 25;

    private final int offset;
    private final int limit;
    private final boolean sortAscending;

    public Pagination(Integer page, Integer limit, Boolean sortAscending) {
        this.limit = (limit != null && limit > 0) ? limit : DEFAULT_LIMIT;
        // Uses the already-checked limit, e.g. page 2 with a null limit gives 2 × 25 = 50; a null
        // or negative page gives 0.
        this.offset = (page != null && page >= 0) ? (page * this.limit) : DEFAULT_OFFSET;
        this.sortAscending = sortAscending == null || sortAscending;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }
}
