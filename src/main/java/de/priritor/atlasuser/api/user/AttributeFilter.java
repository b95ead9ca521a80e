package de.priritor.atlasuser.api.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A test on some attributes of a user, used by searches.
 */
public interface AttributeFilter {

    /**
     * @return The attributes the test reads.
     */
    List<String> getAttributeNames();

    /**
     * @param valueMap The user's attributes (at least those named by {@link #getAttributeNames()}).
     * @return true if the user passes.
     */
    boolean test(Map<String, Set<String>> valueMap);
}
