/* Stand-in for the Jira host API: Jira's user manager (the bean jiraUserManager). */
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    /** The user with this key, or null. */
    ApplicationUser getUserByKey(String userKey);

    /** The user with this name in the given directory, or null. */
    ApplicationUser findUserInDirectory(String userName, Long directoryId);

    /** The group with this name, or null. */
    Group getGroup(String groupName);
}
