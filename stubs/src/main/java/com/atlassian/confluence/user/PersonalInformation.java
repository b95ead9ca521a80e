/* Stand-in for the Confluence host API: a user's personal information, the content object that holds the user's profile properties and attachments. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.user.UserKey;

public class PersonalInformation extends ContentEntityObject {
    private final UserKey userKey;

    public PersonalInformation(long id, UserKey userKey) {
        super(id, "Personal information of " + userKey.getStringValue(), null);
        this.userKey = userKey;
    }

    public UserKey getUserKey() {
        return userKey;
    }
}
