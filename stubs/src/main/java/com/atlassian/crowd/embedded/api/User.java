/* Stand-in for the Crowd embedded API: a user as the host's CrowdService hands it out. */
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();
}
