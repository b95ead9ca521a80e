/*
 * Holds one tracker row as read-only fields. A null entry list becomes an empty one, so getEntries
 * never returns null, and the returned list cannot be modified.
 */
package de.priritor.userdeactivator.tracker;

import java.util.Collections;
import java.util.List;

/**
 * A tracker row: its database id, its custom id, the times of its first and last entry and the
 * entries themselves.
 */
public class Tracker {
    private final int id;
    private final String customId;
    private final long created;
    private final long updated;
    private final List<TrackerEntry> entries;

    public Tracker(int id, String customId, long created, long updated, List<TrackerEntry> entries) {
        this.id = id;
        this.customId = customId;
        this.created = created;
        this.updated = updated;
        // Wrapped, not copied, so later changes to the passed list by its owner still show through
        // getEntries.
        this.entries = entries == null ? Collections.emptyList() : Collections.unmodifiableList(entries);
    }

    public int getId() {
        return id;
    }

    public String getCustomId() {
        return customId;
    }

    public long getCreated() {
        return created;
    }

    public long getUpdated() {
        return updated;
    }

    public List<TrackerEntry> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        // Prints only the number of entries, not their contents.
        return "Tracker{id=" + id + ", customId='" + customId + "', created=" + created + ", updated=" + updated
                + ", entries=" + entries.size() + '}';
    }
}
