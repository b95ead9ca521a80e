/* Stand-in for the Crowd exception API: thrown when a directory does not permit the operation. */
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends Exception {
    public OperationNotPermittedException(String message) {
        super(message);
    }

    public OperationNotPermittedException(String message, Throwable cause) {
        super(message, cause);
    }
}
