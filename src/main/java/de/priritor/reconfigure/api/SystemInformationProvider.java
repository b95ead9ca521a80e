package de.priritor.reconfigure.api;

/**
 * Provides information about the system the host application runs on.
 */
public interface SystemInformationProvider {

    /**
     * Serialized as it is, so the implementation's getters make up the JSON.
     */
    SystemInformation getSystemInformation();
}
