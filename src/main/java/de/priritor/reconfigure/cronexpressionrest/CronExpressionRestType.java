package de.priritor.reconfigure.cronexpressionrest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Body of the next-run request (the cron expression) and of its response (status and next run).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
public class CronExpressionRestType {

    public String cronExpression;

    public String status;

    /**
     * Epoch milliseconds of the next run, -1 if there is none.
     */
    public long nextRun;

    /**
     * Needed by Jackson to create a request body before filling the public fields.
     */
    public CronExpressionRestType() {
    }

    /**
     * Response form; cronExpression stays null.
     */
    public CronExpressionRestType(String status, long nextRun) {
        this.status = status;
        this.nextRun = nextRun;
    }
}
