package de.priritor.atlasuser.api.exception;

/**
 * Unchecked failure of the user library, for errors callers are not expected to recover from.
 */
public class AtlasUserRuntimeException extends RuntimeException {

    public AtlasUserRuntimeException(String message) {
        super(message);
    }

    /**
     * Throwable(cause) sets the message to the cause's toString, or to null when there is no
     * cause.
     */
    public AtlasUserRuntimeException(Throwable cause) {
        super(cause);
    }

    public AtlasUserRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
