/* Stand-in for the host's plugin framework: the state of an installed plugin. */
package com.atlassian.plugin;

public enum PluginState {
    ENABLED
}
