package de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule;

import java.util.Date;
import java.util.TimeZone;

/**
 * A parsed cron expression; the matching is done by Quartz's cron expression.
 */
public class CronExpression {

    /**
     * Shared across calls and never modified here; next() works on a copy.
     */
    private final org.quartz.CronExpression expression;

    public CronExpression(org.quartz.CronExpression expression) {
        this.expression = expression;
    }

    /**
     * Advances {@code when} in place to the next matching time strictly after its current value,
     * in its time zone.
     *
     * @return false, leaving {@code when} unchanged, if there is no later matching time
     */
    public boolean next(DateTimeTemplate when) {
        // A copy per call, so the time zone set here is not shared between callers.
        org.quartz.CronExpression zoned = new org.quartz.CronExpression(expression);
        // The zone comes from the template, so one expression can be evaluated in several zones.
        zoned.setTimeZone(TimeZone.getTimeZone(when.getZone()));
        // Returns null when no later time matches.
        Date next = zoned.getNextValidTimeAfter(when.toDate());
        if (next == null) {
            return false;
        }
        when.setInstant(next.toInstant());
        return true;
    }

    @Override
    public String toString() {
        // The expression text as Quartz holds it.
        return expression.getCronExpression();
    }
}
