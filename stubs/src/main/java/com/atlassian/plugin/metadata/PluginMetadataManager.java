/* Stand-in for the host's plugin framework: tells user-installed plugins from bundled ones. */
package com.atlassian.plugin.metadata;

import com.atlassian.plugin.Plugin;

public interface PluginMetadataManager {
    boolean isUserInstalled(Plugin plugin);
}
