/* Stand-in for the host's scheduler API: runs the jobs scheduled under its job runner key. */
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
