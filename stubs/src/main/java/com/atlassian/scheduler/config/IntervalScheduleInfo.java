/* Stand-in for the host's scheduler API: the details of an interval schedule. */
package com.atlassian.scheduler.config;

import java.util.Date;

public final class IntervalScheduleInfo {
    private final long intervalInMillis;
    private final Date firstRunTime;

    IntervalScheduleInfo(long intervalInMillis, Date firstRunTime) {
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }

    /** 0 for a job that runs once. */
    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    /** The first run, or null for at once. */
    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }
}
