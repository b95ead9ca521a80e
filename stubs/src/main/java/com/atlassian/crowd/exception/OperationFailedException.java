/* Stand-in for the Crowd exception API: thrown when a directory operation failed. */
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
