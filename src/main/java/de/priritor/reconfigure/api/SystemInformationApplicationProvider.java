package de.priritor.reconfigure.api;

/**
 * Provides information about the host application's installation (database, cluster, JVM).
 */
public interface SystemInformationApplicationProvider {

    /**
     * Values inside may be null, which means unknown.
     */
    SystemInformationApplication getSystemInformationApplication();
}
