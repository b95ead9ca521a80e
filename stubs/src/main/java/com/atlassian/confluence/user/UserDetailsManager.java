/* Stand-in for the Confluence host API: the user profile fields (phone, position, ...) grouped into profile groups. */
package com.atlassian.confluence.user;

import java.util.List;

public interface UserDetailsManager {
    List<String> getProfileGroups();

    List<String> getProfileKeys(String profileGroup);

    /** The stored value, or null. */
    String getStringProperty(ConfluenceUser user, String key);

    void setStringProperty(ConfluenceUser user, String key, String value);

    void removeProperty(ConfluenceUser user, String key);
}
