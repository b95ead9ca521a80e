package de.priritor.reconfigure.api;

/**
 * Information about this plugin, its host application and its licence.
 */
public interface PluginInformation {

    String getPluginKey();

    String getPluginVersion();

    String getHostApplication();

    String getHostApplicationVersion();

    String getLicenseType();

    String getLicenseSize();

    String getMaintenanceExpires();

    String getSupportEntitlementNumber();

    String getBaseUrl();

    String getRequestUrl();

    /**
     * A String, not a boolean, passed on as the provider gives it.
     */
    String getEvaluationLicense();
}
