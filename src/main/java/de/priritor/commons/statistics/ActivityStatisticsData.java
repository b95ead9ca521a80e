/*
 * Immutable snapshot of one statistics run that is written to JSON and read back from it by
 * Jackson. The class-level NON_NULL setting asks Jackson to leave out the custom-threshold pair
 * when it is null, and the @JsonCreator constructor maps the stored property names back on read.
 */
package de.priritor.commons.statistics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

/**
 * Data class holding user activity statistics.
 * Contains counts for all users, users inactive for 14 days, and optionally for a custom threshold.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActivityStatisticsData {

    private final int totalUsers;
    private final int inactive14Days;

    /**
     * Null when no custom threshold was counted; it is set or left null together with
     * inactivityDays.
     */
    @Nullable
    private final Integer inactiveUsers;

    /**
     * The custom threshold that inactiveUsers was counted with; null when only the 14-day count
     * exists.
     */
    @Nullable
    private final Integer inactivityDays;

    /**
     * JSON property names must match the field names; when a nullable property is absent from the
     * JSON it becomes null.
     */
    @JsonCreator
    public ActivityStatisticsData(
            @JsonProperty("totalUsers") int totalUsers,
            @JsonProperty("inactive14Days") int inactive14Days,
            @JsonProperty("inactiveUsers") @Nullable Integer inactiveUsers,
            @JsonProperty("inactivityDays") @Nullable Integer inactivityDays) {
        this.totalUsers = totalUsers;
        this.inactive14Days = inactive14Days;
        this.inactiveUsers = inactiveUsers;
        this.inactivityDays = inactivityDays;
    }

    /**
     * Constructor without custom inactivity threshold.
     */
    public ActivityStatisticsData(int totalUsers, int inactive14Days) {
        // Leaves both custom fields null, so the record carries only the two always-present
        // counts.
        this(totalUsers, inactive14Days, null, null);
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public int getInactive14Days() {
        return inactive14Days;
    }

    @Nullable
    public Integer getInactiveUsers() {
        return inactiveUsers;
    }

    @Nullable
    public Integer getInactivityDays() {
        return inactivityDays;
    }

    @Override
    public String toString() {
        return "ActivityStatisticsData{" + "totalUsers=" + totalUsers + ", inactive14Days=" + inactive14Days
                + ", inactiveUsers=" + inactiveUsers + ", inactivityDays=" + inactivityDays + '}';
    }
}
