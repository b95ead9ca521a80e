package de.priritor.reconfigure.api;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Provides information about this plugin and its licence.
 */
public interface PluginInformationProvider {

    /**
     * @param request the current request, or null
     */
    PluginInformation getPluginInformation(HttpServletRequest request);
}
