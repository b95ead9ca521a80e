/* Stand-in for the host's SAL API: static look-up of host components, answered from the stand-in host's services. */
package com.atlassian.sal.api.component;

import standin.Host;

public final class ComponentLocator {
    private ComponentLocator() {
    }

    /** The host's component of this type, or null when the host has none. */
    public static <T> T getComponent(Class<T> type) {
        Host host = Host.current();
        if (host == null) {
            return null;
        }
        try {
            return host.service(type);
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
