/* Stand-in for the Crowd directory manager API: thrown when a directory does not allow an operation. */
package com.atlassian.crowd.manager.directory;

public class DirectoryPermissionException extends Exception {
    public DirectoryPermissionException(String message) {
        super(message);
    }
}
