/* Stand-in for the Crowd search API: the restriction that matches everything. */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public final class NullRestrictionImpl implements SearchRestriction {
    public static final NullRestrictionImpl INSTANCE = new NullRestrictionImpl();

    private NullRestrictionImpl() {
    }

    @Override
    public String toString() {
        return "ALL";
    }
}
