/*
 * Holds a snapshot of this app's license, version, host application and URL details; the
 * constructor does all the reading from the license manager, application properties, plugin
 * accessor and request, and the getters only return the stored strings. Missing values become
 * marker strings such as NONE, UNDEFINED, UNLIMITED or NEVER, except that the support entitlement
 * number stays null when there is no license. JsonAutoDetect lets Jackson serialize the fields.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.reconfigure.api.PluginInformation;

import jakarta.servlet.http.HttpServletRequest;

import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * Contains all Information a PluginInformationProvider implementation might offer.
 */
@JsonAutoDetect
public class PluginInformationImpl implements PluginInformation {
    private String pluginKey;
    private String version;
    private String hostApplication;
    private String hostApplicationVersion;
    private String licenseType;
    private String licenseSize;
    private String maintenanceExpires;
    private String supportEntitlementNumber;
    private String baseUrl;
    private String requestUrl;
    private String evaluationLicense;


    /**
     * Marker strings stored in place of values the license or request cannot supply.
     */
    private static final String UNDEFINED = "UNDEFINED";
    private static final String NONE = "NONE";
    private static final String UNLIMITED = "UNLIMITED";
    private static final String NEVER = "NEVER";

    public PluginInformationImpl(final ApplicationProperties applicationProperties, final PluginLicenseManager licenseManager, final PluginAccessor pluginAccessor, HttpServletRequest request) {
        pluginKey = licenseManager.getPluginKey();
        // With no license, the else branch sets four fields to markers and leaves
        // supportEntitlementNumber null.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            licenseType = license.getLicenseType().toString();

            if (license.getEdition().isDefined()) {
                // An undefined edition is reported as UNLIMITED, not as a missing value.
                licenseSize = license.getEdition().get().toString();
            } else {
                licenseSize = UNLIMITED;
            }

            // NoSuchMethodError is an Error rather than an Exception, so it is caught by name;
            // this lets the code still run against license APIs lacking
            // getMaintenanceExpiryZonedDate, and the field then holds an explanatory text.
            try {
                Optional<ZonedDateTime> maintenanceExpiryZonedDateOpt = license.getMaintenanceExpiryZonedDate();
                if (maintenanceExpiryZonedDateOpt.isPresent()) {
                    // A present date is stored in ZonedDateTime.toString() form; an empty one
                    // reads as NEVER.
                    maintenanceExpires = maintenanceExpiryZonedDateOpt.get().toString();
                } else {
                    maintenanceExpires = NEVER;
                }
            } catch (NoSuchMethodError e) {
                maintenanceExpires = "API not available in this version";
            }
            if (license.getSupportEntitlementNumber().isDefined()) {
                supportEntitlementNumber = license.getSupportEntitlementNumber().get();
            } else {
                supportEntitlementNumber = UNDEFINED;
            }

            // The boolean becomes the text "true" or "false"; without a license it is UNDEFINED
            // instead.
            evaluationLicense = String.valueOf(license.isEvaluation());
        } else {
            licenseType = NONE;
            licenseSize = NONE;
            evaluationLicense = UNDEFINED;
            maintenanceExpires = NONE;
        }

        // The canonical base URL is independent of the request, so it is filled even when the
        // request is null.
        baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        if (request != null) {
            // getRequestURL returns the URL without the query string.
            requestUrl = request.getRequestURL().toString();
        } else {
            requestUrl = UNDEFINED;
        }

        // The version comes from the plugin registered under the key the license manager reports,
        // not from the license itself.
        final Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        com.atlassian.plugin.PluginInformation pluginInfo = plugin.getPluginInformation();
        version = pluginInfo.getVersion();

        // Display name and version of the host application, read after the license data and
        // independent of it.
        hostApplication = applicationProperties.getDisplayName();
        hostApplicationVersion = applicationProperties.getVersion();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public String getPluginVersion() {
        return version;
    }

    @Override
    public String getHostApplication() {
        return hostApplication;
    }

    @Override
    public String getHostApplicationVersion() {
        return hostApplicationVersion;
    }

    @Override
    public String getLicenseType() {
        return licenseType;
    }

    @Override
    public String getLicenseSize() {
        return licenseSize;
    }

    @Override
    public String getMaintenanceExpires() {
        return maintenanceExpires;
    }

    @Override
    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public String getEvaluationLicense() {
        return evaluationLicense;
    }
}
