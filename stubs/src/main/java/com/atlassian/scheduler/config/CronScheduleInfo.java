/* Stand-in for the host's scheduler API: the details of a cron schedule. */
package com.atlassian.scheduler.config;

import java.util.TimeZone;

public final class CronScheduleInfo {
    private final String cronExpression;
    private final TimeZone timeZone;

    CronScheduleInfo(String cronExpression, TimeZone timeZone) {
        this.cronExpression = cronExpression;
        this.timeZone = timeZone;
    }

    /** Quartz-style: seconds first, '?' allowed. */
    public String getCronExpression() {
        return cronExpression;
    }

    /** The time zone, or null for the host's default. */
    public TimeZone getTimeZone() {
        return timeZone;
    }
}
