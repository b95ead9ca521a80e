/* Stand-in for the host's plugin framework: looks up the installed plugins. */
package com.atlassian.plugin;

import java.util.Collection;

public interface PluginAccessor {
    Collection<Plugin> getPlugins();

    /** The plugin with this key, or null when none is installed. */
    Plugin getPlugin(String key);
}
