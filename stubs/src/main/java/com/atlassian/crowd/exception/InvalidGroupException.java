/* Stand-in for the Crowd exception API: thrown when a group cannot be created (its name is taken or invalid). */
package com.atlassian.crowd.exception;

public class InvalidGroupException extends Exception {
    public InvalidGroupException(String message) {
        super(message);
    }

    public InvalidGroupException(String message, Throwable cause) {
        super(message, cause);
    }
}
