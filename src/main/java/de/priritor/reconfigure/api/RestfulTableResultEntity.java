package de.priritor.reconfigure.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

/**
 * One page of a table: its rows and the total number of rows in all pages.
 *
 * @param <T> the row type
 */
@JsonAutoDetect
public class RestfulTableResultEntity<T> {

    private final List<T> entries;
    /**
     * Counts the rows of all pages, so it can exceed entries.size(): for example 10 entries with a
     * total of 42.
     */
    private final int total;

    public RestfulTableResultEntity(List<T> entries, int total) {
        this.entries = entries;
        this.total = total;
    }

    public List<T> getEntries() {
        return entries;
    }

    public int getTotal() {
        return total;
    }
}
