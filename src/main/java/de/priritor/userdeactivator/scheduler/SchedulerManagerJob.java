package de.priritor.userdeactivator.scheduler;

import com.atlassian.scheduler.JobRunnerRequest;

/**
 * Wrapper for a job to be scheduled
 *
 */
@FunctionalInterface
public interface SchedulerManagerJob {
    /**
     * This method is called when the scheduler runs the job
     *
     * @param request JobRunnerRequest object
     */
    void processSchedulerJob(JobRunnerRequest request);

    /**
     * Called when the job is terminated
     */
    default void terminate() {
    }

    /**
     * Defaults to never reporting termination.
     */
    default boolean isTerminated() {
        return false;
    }

    /**
     * Defaults to no initial result.
     */
    default Object getInitialResult() {
        return null;
    }
}
