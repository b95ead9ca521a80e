/* Stand-in for the Crowd exception API: thrown when a user does not exist. */
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }

    public UserNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
