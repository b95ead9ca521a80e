package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.SearchFilterBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;

/**
 * The criteria of a user search. A null criterion is not applied; all given criteria must hold.
 * Directory IDs: -4 (the default) and -1 search the users the application sees (the first user of
 * each name in directory order), -3 every user in every directory, any other ID that directory.
 */
public interface SearchFilter {

    /**
     * A new builder starts with directory ID -4, the default, and no other criteria set.
     */
    @Nonnull
    static SearchFilterBuilder builder() {
        return new SearchFilterBuilder();
    }

    /**
     * If "bob" exists in two directories, -3 yields two users, while -4 or -1 yields only the
     * first in directory order.
     */
    long getDirectoryId();

    /**
     * @return true for active users only, false for inactive users only.
     */
    @Nullable
    Boolean getActivityState();

    /**
     * @return Text that the user name, display name or e-mail address must contain, ignoring case.
     */
    @Nullable
    String getBaseAttributesContain();

    /**
     * @return Groups the user must be a member of at least one of.
     */
    @Nullable
    Set<String> getInGroups();

    /**
     * @return Groups the user must not be a member of.
     */
    @Nullable
    Set<String> getNotInGroups();

    /**
     * @return Application keys the user must have access to at least one of, or "ANY_APPLICATION"
     * / "NO_APPLICATION".
     */
    @Nullable
    Set<String> getApplicationAccess();

    /**
     * Limits results to these names. Null applies no limit, as for every criterion.
     */
    @Nullable
    Set<String> getIncludedUsernames();

    /**
     * Drops these names from the results. Null drops no one.
     */
    @Nullable
    Set<String> getExcludedUsernames();

    /**
     * Every filter must pass, as with the other criteria. Each filter reads only the attributes it
     * names.
     */
    @Nullable
    List<AttributeFilter> getAttributeFilters();

    /**
     * @return true for users with a last known activity only, false for users without one.
     */
    @Nullable
    Boolean getLastKnownActivityPresent();

    /**
     * @return Users whose last known activity (epoch milliseconds) is before this.
     */
    @Nullable
    Long getLastKnownActivityBefore();

    /**
     * @return Users whose last known activity (epoch milliseconds) is on or after this.
     */
    @Nullable
    Long getLastKnownActivityOnOrAfter();

    /**
     * @return The attributes whose largest value is the last known activity.
     */
    @Nonnull
    List<String> getAttributesForLastKnownActivity();

    /**
     * @return true if the search should start from the members of the in-groups.
     */
    boolean isSearchByGroupMemberships();
}
