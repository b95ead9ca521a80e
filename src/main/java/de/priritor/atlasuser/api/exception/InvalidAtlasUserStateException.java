package de.priritor.atlasuser.api.exception;

/**
 * Thrown when a user or group object is built from incomplete data, for example without a
 * reference.
 */
public class InvalidAtlasUserStateException extends RuntimeException {

    /**
     * Unchecked, so code building users needs no throws clause for it.
     */
    public InvalidAtlasUserStateException(String message) {
        super(message);
    }
}
