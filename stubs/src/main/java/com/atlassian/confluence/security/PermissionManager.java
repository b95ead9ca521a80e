/* Stand-in for the Confluence host API: checks users' permissions on content. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

public interface PermissionManager {
    /** The user's permission on the content, administrator exemptions included. */
    boolean hasPermission(ConfluenceUser user, Permission permission, ContentEntityObject target);

    /** The user's own permission on the content, without administrator exemptions. */
    boolean hasPermissionNoExemptions(ConfluenceUser user, Permission permission, ContentEntityObject target);
}
