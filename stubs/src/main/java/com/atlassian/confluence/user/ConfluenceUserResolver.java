/* Stand-in for the Confluence host API: finds Confluence users by name. */
package com.atlassian.confluence.user;

public interface ConfluenceUserResolver {
    /** The user with this name, or null. */
    ConfluenceUser getUserByName(String name);
}
