/* Stand-in for the API of a third-party user-profile add-on (Communardo User Profile): a user as value. The stand-in host does not run the add-on, so no such service is ever found. */
package de.communardo.atlassian.plugins.userprofile.external.api.model.data;

import com.atlassian.sal.api.user.UserKey;

public class UserProfileElementData implements ProfileElementData<UserKey> {
    private final UserKey userKey;

    public UserProfileElementData(UserKey userKey) {
        this.userKey = userKey;
    }

    public UserKey getUserKey() {
        return userKey;
    }
}
