/*
 * Holds fixed, read-only lists of user attribute names under which activity and login timestamps
 * are stored.
 */
package de.priritor.userdeactivator.lastactivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * User attribute names that hold last activity and last login timestamps.
 */
public class LastActivityConstant {

    /**
     * UserLastActivityCache reads each of these attributes, parses present values as longs and
     * keeps the largest.
     */
    public static final List<String> LAST_ACTIVITY_ATTRIBUTES = Collections.unmodifiableList(
            Arrays.asList(
                    "ATTR_LAST_KNOWN_ACTIVITY"
            ));

    public static final List<String> LAST_LOGIN_ATTRIBUTES = Collections.unmodifiableList(
            Arrays.asList(
                    "login.lastLoginMillis"
            ));

}
