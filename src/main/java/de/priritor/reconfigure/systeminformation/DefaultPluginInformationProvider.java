/*
 * Spring component that hands out PluginInformationImpl snapshots: it holds the host's application
 * properties, the license manager and the plugin accessor, and on each call passes them with the
 * current request into a new PluginInformationImpl, which reads all its values in its constructor.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.priritor.reconfigure.api.PluginInformation;
import de.priritor.reconfigure.api.PluginInformationProvider;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * The PluginInformationProvider default implementation.
 */

@Component
public class DefaultPluginInformationProvider implements PluginInformationProvider {

    private final ApplicationProperties applicationProperties;
    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;

    /**
     * Instantiates a new Default plugin information provider.
     *
     * @param applicationProperties   the application properties
     * @param licenseManager   the license manager
     * @param pluginAccessor   the plugin accessor
     */
    @Inject
    public DefaultPluginInformationProvider(@ComponentImport ApplicationProperties applicationProperties, @ComponentImport PluginLicenseManager licenseManager, @ComponentImport PluginAccessor pluginAccessor) {
        this.applicationProperties = applicationProperties;
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginInformation getPluginInformation(HttpServletRequest request) {
        // A fresh object is built per call, so license and version data reflect the moment of the
        // call; a null request is accepted and makes the request URL read as UNDEFINED.
        return new PluginInformationImpl(applicationProperties, licenseManager, pluginAccessor, request);
    }
}
