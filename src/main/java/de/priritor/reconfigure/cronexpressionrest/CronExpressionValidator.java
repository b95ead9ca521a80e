package de.priritor.reconfigure.cronexpressionrest;

/**
 * Checks cron expressions (Quartz style, with a seconds field) and computes their next run.
 */
public interface CronExpressionValidator {

    /**
     * Checks validity only. getNextScheduledSyncAsLong also returns -1 for a valid expression with
     * no later run.
     */
    boolean isValid(String cronExpression);

    /**
     * @return the next run after now in epoch milliseconds, or -1 if the expression is invalid or
     * has no later run
     */
    long getNextScheduledSyncAsLong(String cronExpression);
}
