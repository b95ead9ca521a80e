/* Stand-in for the Confluence host API: decides whether a user may use Confluence. */
package com.atlassian.confluence.security.access;

import com.atlassian.confluence.user.ConfluenceUser;

public interface ConfluenceAccessManager {
    /** Access including exemptions (system administrators may always use Confluence). */
    AccessStatus getUserAccessStatus(ConfluenceUser user);

    /** The user's own access, without exemptions. */
    AccessStatus getUserAccessStatusNoExemptions(ConfluenceUser user);
}
