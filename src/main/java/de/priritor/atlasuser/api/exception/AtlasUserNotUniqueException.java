package de.priritor.atlasuser.api.exception;

/**
 * Thrown when a reference matches more than one user where exactly one was expected.
 */
public class AtlasUserNotUniqueException extends Exception {

    public AtlasUserNotUniqueException(String message) {
        super(message);
    }

    /**
     * Use this when the duplicate showed up as a host exception, to keep its stack.
     */
    public AtlasUserNotUniqueException(String message, Throwable cause) {
        super(message, cause);
    }
}
