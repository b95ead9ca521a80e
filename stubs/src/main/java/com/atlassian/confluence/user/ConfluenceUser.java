/* Stand-in for the Confluence host API: a Confluence user (name and key). */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface ConfluenceUser {
    String getName();

    UserKey getKey();
}
