/* Stand-in for the Confluence host API: the store of users' personal information. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface PersonalInformationManager {
    boolean hasPersonalInformation(UserKey userKey);

    PersonalInformation getOrCreatePersonalInformation(ConfluenceUser user);
}
