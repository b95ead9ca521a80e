package de.priritor.atlasuser.api.exception;

/**
 * Thrown when a search filter cannot be turned into a search, for example because it names an unknown application.
 */
public class InvalidSearchFilterException extends Exception {

    public InvalidSearchFilterException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause when the filter cannot be turned into a search.
     */
    public InvalidSearchFilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
