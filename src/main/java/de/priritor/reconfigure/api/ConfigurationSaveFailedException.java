package de.priritor.reconfigure.api;

/**
 * A configuration could not be saved.
 */
public class ConfigurationSaveFailedException extends ConfigurationFailedException {

    /**
     * Catching ConfigurationFailedException handles both load and save failures.
     */
    public ConfigurationSaveFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
