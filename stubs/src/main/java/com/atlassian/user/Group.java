/* Stand-in for the Confluence host API: a user group (the atlassian-user Group). */
package com.atlassian.user;

public interface Group {
    String getName();
}
