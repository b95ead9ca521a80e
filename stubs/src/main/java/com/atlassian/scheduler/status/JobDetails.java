/* Stand-in for the host's scheduler API: what the scheduler knows about a scheduled job. */
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.io.Serializable;
import java.util.Map;

/**
 * Unlike the Atlassian scheduler's JobDetails, this stub gives no schedule or next-run-time
 * getters.
 */
public final class JobDetails {
    private final JobId jobId;
    private final JobConfig jobConfig;

    public JobDetails(JobId jobId, JobConfig jobConfig) {
        this.jobId = jobId;
        this.jobConfig = jobConfig;
    }

    public JobId getJobId() {
        return jobId;
    }

    public Map<String, Serializable> getParameters() {
        return jobConfig.getParameters();
    }

    @Override
    public String toString() {
        return "JobDetails[" + jobId + ", " + jobConfig.getSchedule() + "]";
    }
}
