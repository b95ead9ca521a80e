/* Stand-in for the host's SAL API: the stable key of a user. */
package com.atlassian.sal.api.user;

import java.io.Serializable;
import java.util.Objects;

public final class UserKey implements Serializable {
    private final String value;

    public UserKey(String value) {
        this.value = Objects.requireNonNull(value, "user key");
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
