package de.priritor.reconfigure.api;

/**
 * Marker for a configuration handled by a {@link ConfigurationService}.
 */
public interface Configuration {
}
