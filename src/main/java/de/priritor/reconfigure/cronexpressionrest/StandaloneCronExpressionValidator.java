/*
 * Computes the next firing time of a cron expression as epoch milliseconds, using the scheduler
 * parser and rule classes and the JVM default time zone. Invalid syntax, no later match and a
 * template that cannot be converted all yield -1.
 */
package de.priritor.reconfigure.cronexpressionrest;

import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.parser.CronExpressionParser;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.CronExpression;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.DateTimeTemplate;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron.CronSyntaxException;

import jakarta.annotation.Nonnull;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StandaloneCronExpressionValidator implements CronExpressionValidator {

    private static final Logger logger = LoggerFactory.getLogger(StandaloneCronExpressionValidator.class);

    @Override
    public boolean isValid(String cronExpression) {
        return CronExpressionParser.isValid(cronExpression);
    }

    @Override
    public long getNextScheduledSyncAsLong(@Nonnull String cronString) {
        // Starts from the current instant, so repeated calls can return different values.
        return getNextScheduledSyncAsLong(cronString, new Date());
    }

    public long getNextScheduledSyncAsLong(@Nonnull String cronString, @Nonnull Date date) {
        try {
            CronExpression cron = CronExpressionParser.parse(cronString);

            // Because fields are read in the server's default zone, the same expression gives
            // different epoch values on servers in different zones.
            TimeZone timeZone = TimeZone.getDefault();
            DateTimeTemplate when = new DateTimeTemplate(date, timeZone.toZoneId());
            // next advances when in place, and the code afterwards reads the adjusted template.
            if (!cron.next(when)) {
                return -1;
            }
            ZonedDateTime zonedDateTime = when.toZonedDateTime();
            if (zonedDateTime == null) {
                logger.warn("DateTimeTemplate {} could not be converted to ZonedDateTime, returning -1 as next scheduled time", when);
                return -1;
            }
            return zonedDateTime.toInstant().toEpochMilli();
        } catch (CronSyntaxException e) {
            return -1;
        }
    }
}
