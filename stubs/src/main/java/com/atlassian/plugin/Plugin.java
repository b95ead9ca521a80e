/* Stand-in for the host's plugin framework: an installed plugin. */
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    String getName();

    PluginState getPluginState();

    PluginInformation getPluginInformation();
}
