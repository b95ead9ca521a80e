/* Stand-in for the Crowd model API: a group together with its attributes. */
package com.atlassian.crowd.model.group;

import java.util.Set;

public interface GroupWithAttributes extends Group {
    Set<String> getKeys();

    /** The values of the attribute, or null when the group has no such attribute. */
    Set<String> getValues(String key);
}
