package de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.parser;

import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.CronExpression;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron.CronSyntaxException;

import java.text.ParseException;

/**
 * Parses Quartz-style cron expressions: seconds, minutes, hours, day of month, month, day of
 * week and an optional year, with '?' for "no specific value", e.g. "0 0 2 * * ?".
 */
public final class CronExpressionParser {

    private CronExpressionParser() {
    }

    /**
     * @throws CronSyntaxException if the expression is null or not a valid cron expression
     */
    public static CronExpression parse(String cronExpression) throws CronSyntaxException {
        if (cronExpression == null) {
            // Null gets its own message instead of reaching the Quartz parser.
            throw new CronSyntaxException("The cron expression is missing", null);
        }
        try {
            return new CronExpression(new org.quartz.CronExpression(cronExpression));
        } catch (ParseException | RuntimeException e) {
            throw new CronSyntaxException("Invalid cron expression: " + e.getMessage(), e);
        }
    }

    public static boolean isValid(String cronExpression) {
        try {
            parse(cronExpression);
            return true;
        } catch (CronSyntaxException e) {
            return false;
        }
    }
}
