/*
 * Checked exception for failed compat API calls, carrying a message and optionally the underlying
 * cause.
 */
package de.priritor.atlascompat.api.exception;

/**
 * A compat API call failed.
 */
public class AtlasCompatApiException extends Exception {

    public AtlasCompatApiException(String message) {
        super(message);
    }

    public AtlasCompatApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
