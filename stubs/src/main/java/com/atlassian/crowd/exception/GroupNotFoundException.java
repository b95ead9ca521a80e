/* Stand-in for the Crowd exception API: thrown when a group does not exist. */
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends Exception {
    public GroupNotFoundException(String message) {
        super(message);
    }

    public GroupNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
