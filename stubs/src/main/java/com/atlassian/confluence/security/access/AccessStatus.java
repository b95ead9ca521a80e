/* Stand-in for the Confluence host API: a user's access to Confluence. */
package com.atlassian.confluence.security.access;

public enum AccessStatus {
    /** The user holds a licence seat. */
    LICENSED_ACCESS,
    /** The user may use Confluence without a seat (unlicensed authenticated access). */
    UNLICENSED_AUTHENTICATED_ACCESS,
    /**
     * Confluence also has ANONYMOUS_ACCESS.
     */
    NO_ACCESS;

    public boolean canUseConfluence() {
        return this != NO_ACCESS;
    }

    public boolean hasLicensedAccess() {
        return this == LICENSED_ACCESS;
    }

    public boolean hasUnlicensedAuthenticatedAccess() {
        return this == UNLICENSED_AUTHENTICATED_ACCESS;
    }
}
