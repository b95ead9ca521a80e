/* Stand-in for the Jira host API: the key of a Jira project permission. */
package com.atlassian.jira.security.plugin;

import java.util.Objects;

public final class ProjectPermissionKey {
    private final String key;

    public ProjectPermissionKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectPermissionKey other && other.key.equals(key);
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
