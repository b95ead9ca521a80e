package de.priritor.atlasuser.api.user;

import jakarta.annotation.Nonnull;

import java.util.Set;

/**
 * Interface to retrieve information about application access.
 * */
public interface ApplicationAccessAdapter {

    /**
     * Get all admin-defined application keys.
     *
     * @return Set of application keys or empty set.
     * */
    @Nonnull
    Set<String> getAvailableApplicationKeys();

    /**
     * Get all admin-defined groups for an application key.
     *
     * @param applicationKey The key of the application to get the groups for.
     * @return All groups that have access to a given application key.
     * */
    @Nonnull
    Set<String> getGroupsGivingAccess(String applicationKey);

    /**
     * Get all admin-defined users with direct access for an applicationKey.
     *
     * @param applicationKey The key of the application to get the users for.
     * @return All usernames of users with direct access to the given application via their username.
     * */
    @Nonnull
    Set<String> getUsersWithDirectAccess(String applicationKey);

}
