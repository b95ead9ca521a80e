package de.priritor.reconfigure.api;

/**
 * A configuration could not be loaded or saved.
 */
public class ConfigurationFailedException extends Exception {

    /**
     * Checked, so each caller has to handle load and save failures.
     */
    public ConfigurationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationFailedException(Throwable cause) {
        super(cause);
    }
}
