/* Stand-in for the Jira host API: a Jira user. */
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    /** The user name (same as getUsername()). */
    String getName();

    String getUsername();

    Long getDirectoryId();
}
