/* Stand-in for the Crowd model API: the data of a group to create. */
package com.atlassian.crowd.model.group;

public class GroupTemplate {
    private final String name;
    private final long directoryId;

    public GroupTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    public String getName() {
        return name;
    }

    public long getDirectoryId() {
        return directoryId;
    }
}
