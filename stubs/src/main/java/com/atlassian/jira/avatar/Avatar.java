/* Stand-in for the Jira host API: an avatar image (here: a user's profile picture). */
package com.atlassian.jira.avatar;

public interface Avatar {
    Long getId();

    String getFileName();
}
