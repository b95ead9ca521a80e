package de.priritor.atlasuser.api.exception;

/**
 * Thrown when an operation is not allowed on the given directory.
 */
public class InvalidOperationException extends Exception {

    public InvalidOperationException(String message) {
        super(message);
    }

    /**
     * Keeps the host's refusal as the cause, with its stack.
     */
    public InvalidOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
