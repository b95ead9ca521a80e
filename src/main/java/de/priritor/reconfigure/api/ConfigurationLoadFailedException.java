package de.priritor.reconfigure.api;

/**
 * A configuration could not be loaded.
 */
public class ConfigurationLoadFailedException extends ConfigurationFailedException {

    /**
     * Only a cause is taken. The message is then the cause's toString().
     */
    public ConfigurationLoadFailedException(Throwable cause) {
        super(cause);
    }
}
