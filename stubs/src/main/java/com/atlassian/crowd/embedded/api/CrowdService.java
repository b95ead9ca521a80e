/* Stand-in for the Crowd embedded API: the host's CrowdService over all its user directories. */
package com.atlassian.crowd.embedded.api;

public interface CrowdService {
    /** The user with this name in the first directory that holds one, or null. */
    User getUser(String name);

    <T> Iterable<T> search(Query<T> query);
}
