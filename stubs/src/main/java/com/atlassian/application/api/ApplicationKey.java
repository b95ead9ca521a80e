/* Stand-in for the Jira host API: the application key of a Jira application role (jira-core, jira-software, jira-servicedesk). */
package com.atlassian.application.api;

import java.util.Objects;

public final class ApplicationKey {
    private final String key;

    private ApplicationKey(String key) {
        this.key = key;
    }

    /** Rejects a missing or blank key, and keys other than lower-case letters, digits, '-' and '_'. */
    public static ApplicationKey valueOf(String key) {
        if (key == null || !key.matches("[a-z][a-z0-9_-]*")) {
            throw new IllegalArgumentException("Invalid application key: " + key);
        }
        return new ApplicationKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey other && other.key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
