/* Stand-in for the Crowd exception API: thrown when a user directory does not exist. */
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
    private final Long id;
    private final String directoryName;

    public DirectoryNotFoundException(Long id) {
        super("Directory <" + id + "> does not exist");
        this.id = id;
        this.directoryName = null;
    }

    public DirectoryNotFoundException(String directoryName) {
        super("Directory <" + directoryName + "> does not exist");
        this.id = null;
        this.directoryName = directoryName;
    }

    public Long getId() {
        return id;
    }

    public String getDirectoryName() {
        return directoryName;
    }
}
