/* Stand-in for the Bitbucket API: the administrative details of a user. */
package com.atlassian.bitbucket.user;

import java.util.Date;

public interface DetailedUser {
    /** When the user last logged in, or null if never. */
    Date getLastAuthenticationTimestamp();
}
