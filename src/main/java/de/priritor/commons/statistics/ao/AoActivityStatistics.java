package de.priritor.commons.statistics.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

/**
 * One collected activity statistics record: when it was collected and the statistics as JSON.
 */
public interface AoActivityStatistics extends Entity {

    @NotNull
    long getCollectedAt();

    void setCollectedAt(long collectedAt);

    /**
     * Unlimited length, so statistics JSON of any size fits in one column.
     */
    @StringLength(StringLength.UNLIMITED)
    String getStatisticsJson();

    @StringLength(StringLength.UNLIMITED)
    void setStatisticsJson(String statisticsJson);
}
