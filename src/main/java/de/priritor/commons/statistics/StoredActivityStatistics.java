/*
 * Pairs one parsed ActivityStatisticsData with the COLLECTED_AT time of its database row;
 * ActivityStatisticsService builds these when reading rows back.
 */
package de.priritor.commons.statistics;

/**
 * Represents activity statistics from the database with their collection timestamp.
 */
public class StoredActivityStatistics {

    /**
     * Epoch milliseconds taken from System.currentTimeMillis when the row was stored.
     */
    private final long collectedAt;
    private final ActivityStatisticsData data;

    public StoredActivityStatistics(long collectedAt, ActivityStatisticsData data) {
        this.collectedAt = collectedAt;
        this.data = data;
    }

    public long getCollectedAt() {
        return collectedAt;
    }

    public ActivityStatisticsData getData() {
        return data;
    }

    @Override
    public String toString() {
        return "StoredActivityStatistics{" + "collectedAt=" + collectedAt + ", data=" + data + '}';
    }
}
