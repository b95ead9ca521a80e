package de.priritor.atlascompat.api;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

import java.util.Optional;

/**
 * Calls into Jira that differ between Jira versions.
 */
public interface JiraPlatformApi {

    /**
     * @param applicationKey The key of a Jira application, e.g. "jira-servicedesk".
     * @return The version of the installed application, or empty if it is not installed.
     */
    Optional<String> getApplicationVersion(String applicationKey) throws AtlasCompatApiException;

    /**
     * Drops Jira's cached count of billable users, so the next count is fresh.
     */
    void flushBillableUsersCache() throws AtlasCompatApiException;

    /**
     * @return The number of users that count against the Jira licences.
     */
    int getTotalBillableUsers() throws AtlasCompatApiException;
}
