/* Stand-in for the Jira host API: Jira's count of the users that count against the licences. */
package com.atlassian.jira.bc.license;

public interface LicenseCountService {
    /** Active users that hold a seat of any Jira application, each counted once. */
    int totalBillableUsers();

    /** Drops a cached count, so the next call counts again. */
    void flushBillableUsersCache();
}
