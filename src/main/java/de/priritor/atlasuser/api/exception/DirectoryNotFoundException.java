package de.priritor.atlasuser.api.exception;

/**
 * Thrown when a directory with the given ID does not exist.
 */
public class DirectoryNotFoundException extends Exception {

    public DirectoryNotFoundException(String message) {
        super(message);
    }

    /**
     * Keeps the host's lookup failure as the cause.
     */
    public DirectoryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
