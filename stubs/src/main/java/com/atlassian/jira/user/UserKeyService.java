/* Stand-in for the Jira host API: the mapping of Jira user names to user keys. */
package com.atlassian.jira.user;

public interface UserKeyService {
    /** The key of the user with this name, or null. */
    String getKeyForUsername(String username);
}
