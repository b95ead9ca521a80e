/* Stand-in for the host's scheduler API: the key a job runner is registered under. */
package com.atlassian.scheduler.config;

import java.util.Objects;

public final class JobRunnerKey {
    private final String key;

    private JobRunnerKey(String key) {
        this.key = Objects.requireNonNull(key, "job runner key");
    }

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /** The raw key. */
    @Override
    public String toString() {
        return key;
    }
}
