/* Stand-in for the Bitbucket API: looks up users and groups. */
package com.atlassian.bitbucket.user;

public interface UserService {
    /** The user with this id, or null; inactive users only when inactive is true. */
    ApplicationUser getUserById(int id, boolean inactive);

    /** The user with this name, or null; inactive users only when inactive is true. */
    ApplicationUser getUserByName(String name, boolean inactive);

    boolean isUserInGroup(ApplicationUser user, String groupName);

    boolean existsGroup(String groupName);
}
