package de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron;

/**
 * A cron expression could not be parsed.
 */
public class CronSyntaxException extends Exception {

    /**
     * Checked, so callers must handle a parse failure; the cause keeps the parser's error.
     */
    public CronSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
