/* Stand-in for the host's scheduler API: where in a cluster a job runs. The stand-in host is one node. */
package com.atlassian.scheduler.config;

public enum RunMode {
    /**
     * Only RUN_LOCALLY here; the scheduler's RunMode also has RUN_ONCE_PER_CLUSTER.
     */
    RUN_LOCALLY
}
