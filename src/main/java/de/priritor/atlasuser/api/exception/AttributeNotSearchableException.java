package de.priritor.atlasuser.api.exception;

/**
 * Thrown when a user is looked up by an attribute that cannot be searched.
 */
public class AttributeNotSearchableException extends Exception {

    public AttributeNotSearchableException(String message) {
        super(message);
    }

    /**
     * Keeps the host's failure as the cause when the host itself rejected the attribute.
     */
    public AttributeNotSearchableException(String message, Throwable cause) {
        super(message, cause);
    }
}
