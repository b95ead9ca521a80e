package de.priritor.commons.validate.api;

/**
 * Unchecked: thrown when an object cannot be serialized to JSON.
 */
public class JsonSerializationFailedException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. Jackson's exception is kept as the cause.
     */
    public JsonSerializationFailedException(Throwable cause) {
        super(cause);
    }
}
