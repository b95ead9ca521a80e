/* Stand-in for the Jira host API: the static accessor to Jira's components; answers from the stand-in host's services. */
package com.atlassian.jira.component;

import standin.Host;

public final class ComponentAccessor {
    private ComponentAccessor() {
    }

    /** The component of this type, or null when the host has none. */
    public static <T> T getComponent(Class<T> type) {
        try {
            // Any IllegalStateException from the host gives null here; Jira's own accessor throws
            // it before initialisation.
            return Host.current().service(type);
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
