/* Stand-in for the Crowd embedded API: a search for users or groups handed to CrowdService.search. */
package com.atlassian.crowd.embedded.api;

public interface Query<T> {
    /** What the search returns: entity objects or plain names (String). */
    Class<T> getReturnType();

    SearchRestriction getSearchRestriction();

    int getStartIndex();

    /** -1 for all results. */
    int getMaxResults();
}
