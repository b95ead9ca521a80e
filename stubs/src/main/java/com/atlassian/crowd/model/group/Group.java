/* Stand-in for the Crowd model API: a group of one directory. */
package com.atlassian.crowd.model.group;

public interface Group extends com.atlassian.crowd.embedded.api.Group {
    long getDirectoryId();

    boolean isActive();

    String getDescription();
}
