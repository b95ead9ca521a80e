/* Stand-in for the Jira host API: Jira's authentication context (the user logged in on this request thread). */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    /** The logged-in user, or null when anonymous. */
    ApplicationUser getLoggedInUser();
}
