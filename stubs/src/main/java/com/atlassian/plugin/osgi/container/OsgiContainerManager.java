/* Stand-in for the host's plugin framework: access to the OSGi container's services. */
package com.atlassian.plugin.osgi.container;

import org.osgi.util.tracker.ServiceTracker;

public interface OsgiContainerManager {
    /** A tracker of the services registered under this interface name. */
    ServiceTracker<?, ?> getServiceTracker(String interfaceClassName);
}
