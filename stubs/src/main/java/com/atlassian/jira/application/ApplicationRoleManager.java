/* Stand-in for the Jira host API: Jira's application roles: access and seats. */
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface ApplicationRoleManager {
    Set<ApplicationRole> getRoles();

    boolean userHasRole(ApplicationUser user, ApplicationKey key);

    /** Users holding a seat of the application. */
    int getUserCount(ApplicationKey key);

    /** Seats left, or -1 when the seats are unlimited. */
    int getRemainingSeats(ApplicationKey key);
}
