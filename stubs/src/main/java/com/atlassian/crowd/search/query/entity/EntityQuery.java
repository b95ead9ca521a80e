/* Stand-in for the Crowd search API: a search for users or groups with a restriction and paging. */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;

/**
 * This stub takes any start index and limit, unlike Crowd's EntityQuery, which rejects a negative
 * start and a limit neither ALL_RESULTS nor positive.
 */
public abstract class EntityQuery<T> implements Query<T> {
    public static final int ALL_RESULTS = -1;

    private final Class<T> returnType;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    protected EntityQuery(Class<T> returnType, SearchRestriction searchRestriction, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.searchRestriction = searchRestriction == null ? NullRestrictionImpl.INSTANCE : searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    @Override
    public Class<T> getReturnType() {
        return returnType;
    }

    @Override
    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + returnType.getSimpleName() + ", " + searchRestriction + ", "
                + startIndex + ", " + maxResults + "]";
    }
}
