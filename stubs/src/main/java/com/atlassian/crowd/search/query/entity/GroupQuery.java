/* Stand-in for the Crowd search API: a search for groups. */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;

public class GroupQuery<T> extends EntityQuery<T> {
    private final GroupType groupType;

    public GroupQuery(Class<T> returnType, GroupType groupType, SearchRestriction searchRestriction, int startIndex,
            int maxResults) {
        super(returnType, searchRestriction, startIndex, maxResults);
        this.groupType = groupType;
    }

    public GroupType getGroupType() {
        return groupType;
    }
}
