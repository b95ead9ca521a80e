/* Stand-in for the Bitbucket API: administrative changes to users and groups. */
package com.atlassian.bitbucket.user;

import java.util.Set;

public interface UserAdminService {
    void addUserToGroups(String userName, Set<String> groupNames);

    void removeUserFromGroup(String groupName, String userName);

    /** Creates a group; IntegrityException when it already exists. */
    void createGroup(String groupName);

    DetailedUser getUserDetails(ApplicationUser user);
}
