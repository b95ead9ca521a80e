/*
 * Holds a fixed zone and a changeable instant; CronExpression reads the zone and the instant as a
 * Date, then writes the next match back through setInstant.
 */
package de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * A point in time in a time zone, advanced in place by {@link CronExpression#next}.
 */
public class DateTimeTemplate {

    private final ZoneId zone;
    /**
     * Only setInstant changes this field, so the same template can be advanced step by step.
     */
    private Instant instant;

    public DateTimeTemplate(Date date, ZoneId zone) {
        this.zone = zone;
        this.instant = date.toInstant();
    }

    ZoneId getZone() {
        return zone;
    }

    Date toDate() {
        return Date.from(instant);
    }

    void setInstant(Instant instant) {
        this.instant = instant;
    }

    /**
     * Built on each call from the current instant, so it always shows the latest advanced value in
     * the zone.
     */
    public ZonedDateTime toZonedDateTime() {
        return instant.atZone(zone);
    }

    @Override
    public String toString() {
        return toZonedDateTime().toString();
    }
}
