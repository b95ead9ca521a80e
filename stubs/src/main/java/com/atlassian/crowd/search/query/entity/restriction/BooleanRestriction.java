/* Stand-in for the Crowd search API: restrictions combined with AND or OR. */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.Collection;
import java.util.List;

/**
 * A class here, but an interface in Crowd.
 */
public final class BooleanRestriction implements SearchRestriction {
    public enum BooleanLogic {
        AND, OR
    }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, Collection<? extends SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = List.copyOf(restrictions);
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }

    @Override
    public String toString() {
        return booleanLogic + restrictions.toString();
    }
}
