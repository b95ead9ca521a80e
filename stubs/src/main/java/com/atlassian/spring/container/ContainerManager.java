/* Stand-in for the host's component container (Confluence): static look-up of host components by bean name, answered from the stand-in host's services. */
package com.atlassian.spring.container;

import java.util.Map;

import standin.Host;

public final class ContainerManager {
    private ContainerManager() {
    }

    /**
     * The host component with this bean name, or null. A service's bean name is the simple name of
     * the type it is provided under, starting lower-case (EventPublisher: "eventPublisher").
     */
    public static Object getComponent(String name) {
        Host host = Host.current();
        if (host == null || name == null) {
            return null;
        }
        for (Map.Entry<Class<?>, Object> e : host.services().entrySet()) {
            String simple = e.getKey().getSimpleName();
            if (!simple.isEmpty() && name.equals(Character.toLowerCase(simple.charAt(0)) + simple.substring(1))) {
                return e.getValue();
            }
        }
        return null;
    }
}
