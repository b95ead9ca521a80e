/* Stand-in for the Jira host API: Jira's store of avatar images. */
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.InputStream;

public interface AvatarManager {
    /** Stores a new user avatar image owned by the user. */
    Avatar create(String fileName, String contentType, ApplicationUser owner, InputStream image) throws IOException;
}
