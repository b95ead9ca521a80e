/* Stand-in for the Jira host API: the type key of a Jira project (software, service_desk, business). */
package com.atlassian.jira.project.type;

import java.util.Objects;

public final class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectTypeKey other && Objects.equals(other.key, key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
