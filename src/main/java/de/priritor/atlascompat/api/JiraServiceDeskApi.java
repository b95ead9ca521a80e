package de.priritor.atlascompat.api;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

/**
 * Calls into Jira Service Management that differ between its versions.
 */
public interface JiraServiceDeskApi {

    /**
     * @param organizationName The name of the customer organization.
     * @param adminUserKey     The key of the user the lookup runs as.
     * @return true if an organization with that name exists.
     */
    boolean isOrganizationPresent(String organizationName, String adminUserKey) throws AtlasCompatApiException;

    /**
     * Adds the user to the named customer organization.
     *
     * @param userKey          The user to add.
     * @param adminUserKey     The key of the user the change runs as.
     * @param organizationName The name of the customer organization.
     * @param create           Whether to create the organization when it does not exist.
     * @return true if the user was added, false if the user already was a member.
     * @throws AtlasCompatApiException If a user or the organization is missing, or the host refuses.
     */
    boolean assignUserToOrganization(String userKey, String adminUserKey, String organizationName, boolean create) throws AtlasCompatApiException;
}
