/* Stand-in for the host's scheduler API: when a job runs (an interval or a cron expression). */
package com.atlassian.scheduler.config;

import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Unlike the scheduler's Schedule, this stub has no runOnce; forInterval(0, time) gives the
 * one-time run.
 */
public final class Schedule {
    public enum Type {
        INTERVAL, CRON_EXPRESSION
    }

    private final Type type;
    private final IntervalScheduleInfo intervalScheduleInfo;
    private final CronScheduleInfo cronScheduleInfo;

    private Schedule(Type type, IntervalScheduleInfo interval, CronScheduleInfo cron) {
        this.type = type;
        this.intervalScheduleInfo = interval;
        this.cronScheduleInfo = cron;
    }

    /** Every intervalInMillis from firstRunTime (null: now); an interval of 0 runs once. */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("intervalInMillis must not be negative: " + intervalInMillis);
        }
        return new Schedule(Type.INTERVAL, new IntervalScheduleInfo(intervalInMillis, firstRunTime), null);
    }

    public static Schedule forCronExpression(String cronExpression) {
        return forCronExpression(cronExpression, null);
    }

    public static Schedule forCronExpression(String cronExpression, TimeZone timeZone) {
        return new Schedule(Type.CRON_EXPRESSION, null,
                new CronScheduleInfo(Objects.requireNonNull(cronExpression, "cronExpression"), timeZone));
    }

    public Type getType() {
        return type;
    }

    /** Null unless the type is INTERVAL. */
    public IntervalScheduleInfo getIntervalScheduleInfo() {
        return intervalScheduleInfo;
    }

    /** Null unless the type is CRON_EXPRESSION. */
    public CronScheduleInfo getCronScheduleInfo() {
        return cronScheduleInfo;
    }

    @Override
    public String toString() {
        return type == Type.INTERVAL
                ? "interval " + intervalScheduleInfo.getIntervalInMillis() + " ms from "
                        + (intervalScheduleInfo.getFirstRunTime() == null ? "now" : intervalScheduleInfo.getFirstRunTime())
                : "cron '" + cronScheduleInfo.getCronExpression() + "'";
    }
}
