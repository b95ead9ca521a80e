/* Stand-in for the Crowd model API: a user together with its attributes. */
package com.atlassian.crowd.model.user;

import java.util.Set;

public interface UserWithAttributes extends User {
    Set<String> getKeys();

    /** The values of the attribute, or null when the user has no such attribute. */
    Set<String> getValues(String key);
}
