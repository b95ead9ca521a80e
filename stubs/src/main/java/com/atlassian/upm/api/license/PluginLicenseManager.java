/* Stand-in for the Universal Plugin Manager (UPM) host API: the licence manager UPM offers each plugin. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

public interface PluginLicenseManager {

    /** The key of the plugin this manager answers for. */
    String getPluginKey();

    /** The licence installed for the plugin; none if no licence is installed. */
    Option<PluginLicense> getLicense();
}
