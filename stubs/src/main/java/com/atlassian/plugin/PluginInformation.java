/* Stand-in for the host's plugin framework: the plugin-info of a plugin descriptor (version, vendor). */
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;
    private final String vendorName;

    public PluginInformation(String version, String vendorName) {
        this.version = version;
        this.vendorName = vendorName;
    }

    public String getVersion() {
        return version;
    }

    public String getVendorName() {
        return vendorName;
    }
}
