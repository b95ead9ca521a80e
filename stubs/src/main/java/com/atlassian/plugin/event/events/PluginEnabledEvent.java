/* Stand-in for the host's plugin framework: published when a plugin has been enabled. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public String toString() {
        return "PluginEnabledEvent[" + (plugin == null ? null : plugin.getKey()) + "]";
    }
}
