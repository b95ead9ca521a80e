package de.priritor.atlasuser.api.exception;

/**
 * Thrown when a directory would get a name another directory already has.
 */
public class DirectoryNameExistsAlreadyException extends Exception {

    public DirectoryNameExistsAlreadyException(String message) {
        super(message);
    }

    /**
     * Wraps the host's duplicate-name error and keeps it as the cause.
     */
    public DirectoryNameExistsAlreadyException(String message, Throwable cause) {
        super(message, cause);
    }
}
