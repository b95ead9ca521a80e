/*
 * Describes license tiers by user count. A fixed table maps each tier's upper user limit to the
 * lowest user count of that tier. Each instance carries one tier's minimum and maximum together
 * with the active user counts before and after. The table starts with a tier of 1 to 500, then
 * steps by 1000 up to 10000 and by 5000 up to 50000.
 */
package de.priritor.userdeactivator.licenselimits.details;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JiraLicenseLimitDetails {

    // upper license limit -> lowest user count of that license tier
    public final static Map<Integer, Integer> LOWER_LICENSE_LIMITS = Collections.unmodifiableMap(new HashMap<>() {
        // The double-brace initializer creates an anonymous HashMap subclass, which is
        // Serializable and so declares its own serialVersionUID; the result is wrapped
        // unmodifiable, so put calls on the exposed map throw.
        private static final long serialVersionUID = 1L;
        {
            // Key -1 maps to the same lowest count as the 500 tier, so a lookup with -1 yields 1.
            put(-1, 1);
            put(500, 1);
            put(1000, 501);
            put(2000, 1001);
            put(3000, 2001);
            put(4000, 3001);
            put(5000, 4001);
            put(6000, 5001);
            put(7000, 6001);
            put(8000, 7001);
            put(9000, 8001);
            put(10000, 9001);
            put(15000, 10001);
            put(20000, 15001);
            put(25000, 20001);
            put(30000, 25001);
            put(35000, 30001);
            put(40000, 35001);
            put(45000, 40001);
            put(50000, 45001);
        }
    });
    /**
     * One above the largest table key 50000, continuing the table's pattern for counts beyond it.
     */
    public final static int FIFTY_THOUSAND_PLUS_LOWER_LIMIT = 50001;

    private final int minimumNumberOfUsers;
    private final int maximumNumberOfUsers;

    private final int activeUserCountBefore;
    private final int activeUserCountAfter;

    public JiraLicenseLimitDetails(int minimumNumberOfUsers, int maximumNumberOfUsers, int activeUserCountBefore,
        int activeUserCountAfter) {
        this.minimumNumberOfUsers = minimumNumberOfUsers;
        this.maximumNumberOfUsers = maximumNumberOfUsers;
        this.activeUserCountBefore = activeUserCountBefore;
        this.activeUserCountAfter = activeUserCountAfter;
    }

    /**
     *
     * @return the minimum number of users
     */
    public int getMinimumNumberOfUsers() {
        return minimumNumberOfUsers;
    }

    /**
     *
     * @return the maximum number of users
     */
    public int getMaximumNumberOfUsers() {
        return maximumNumberOfUsers;
    }

    public int getActiveUserCountBefore() {
        return activeUserCountBefore;
    }

    public int getActiveUserCountAfter() {
        return activeUserCountAfter;
    }

}
