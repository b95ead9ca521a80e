/* Stand-in for the Confluence host API: the space store. */
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
    /** The spaces on which the query's user holds the query's permission. */
    List<Space> getAllSpaces(SpacesQuery query);
}
