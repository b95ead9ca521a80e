package de.priritor.atlasuser.api.exception;

/**
 * Thrown when an operation on users, groups or directories could not be carried out by the host.
 */
public class AtlasUserOperationFailedException extends Exception {

    public AtlasUserOperationFailedException(String message) {
        super(message);
    }

    /**
     * Keeps the host's exception as the cause, so its stack trace is not lost.
     */
    public AtlasUserOperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
