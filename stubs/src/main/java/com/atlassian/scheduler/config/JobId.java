/* Stand-in for the host's scheduler API: the id of a scheduled job. */
package com.atlassian.scheduler.config;

import java.util.Objects;

public final class JobId {
    private final String id;

    private JobId(String id) {
        this.id = Objects.requireNonNull(id, "job id");
    }

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /** The raw id. */
    @Override
    public String toString() {
        return id;
    }
}
