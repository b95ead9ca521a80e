/* Stand-in for the Crowd search API: combines restrictions with AND (allOf). */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;

import java.util.Arrays;

public final class Combine {
    private Combine() {
    }

    public static BooleanRestriction allOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanRestriction.BooleanLogic.AND, Arrays.asList(restrictions));
    }
}
