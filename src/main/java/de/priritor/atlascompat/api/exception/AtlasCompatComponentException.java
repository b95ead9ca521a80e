package de.priritor.atlascompat.api.exception;

/**
 * A compat API could not be set up because host components it needs are not available (not ready
 * or not installed).
 */
public class AtlasCompatComponentException extends AtlasCompatApiException {

    /**
     * Used when a component lookup returns null, so there is no cause to keep.
     */
    public AtlasCompatComponentException(String message) {
        super(message);
    }
}
