/* Stand-in for the Crowd embedded API: a user directory of the host. */
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

public interface Directory {
    Long getId();

    String getName();

    String getDescription();

    DirectoryType getType();

    boolean isActive();

    Map<String, String> getAttributes();

    Set<OperationType> getAllowedOperations();
}
