/*
 * Holds user search criteria in final fields. The constructor stores each argument exactly as
 * given, and each getter returns that same value. Nullable arguments stay null and are not
 * replaced by empty sets or lists. Collections are kept by reference, not copied, so later changes
 * to a passed set or list show through the getters.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;

/**
 * Plain holder of the criteria set on a {@link SearchFilterBuilder}.
 */
public class SearchFilterImpl implements SearchFilter {

    /**
     * Primitive, so a directory id is always present; unlike the boxed fields it has no null
     * state.
     */
    private final long directoryId;
    /**
     * Can be true, false or null as passed; callers must check for null before unboxing it.
     */
    private final Boolean activityState;
    private final String baseAttributesContain;
    private final Set<String> inGroups;
    private final Set<String> notInGroups;
    private final Set<String> applicationAccess;
    private final Set<String> includedUsernames;
    private final Set<String> excludedUsernames;
    private final List<AttributeFilter> attributeFilters;
    /**
     * These three activity criteria are boxed and may each hold null; auto-unboxing a null one
     * throws NullPointerException.
     */
    private final Boolean lastKnownActivityPresent;
    private final Long lastKnownActivityBefore;
    private final Long lastKnownActivityOnOrAfter;
    private final List<String> attributesForLastKnownActivity;
    private final boolean searchByGroupMemberships;

    /**
     * Assigns every argument with no validation, copying or defaulting. Callers must keep the
     * fourteen parameters in this exact order: five Set<String> parameters sit side by side, and
     * the compiler cannot catch two of them being swapped.
     */
    public SearchFilterImpl(long directoryId, @Nullable Boolean activityState, @Nullable String baseAttributesContain,
                            @Nullable Set<String> inGroups, @Nullable Set<String> notInGroups,
                            @Nullable Set<String> applicationAccess, @Nullable Set<String> includedUsernames,
                            @Nullable Set<String> excludedUsernames, @Nullable List<AttributeFilter> attributeFilters,
                            @Nullable Boolean lastKnownActivityPresent, @Nullable Long lastKnownActivityBefore,
                            @Nullable Long lastKnownActivityOnOrAfter, @Nonnull List<String> attributesForLastKnownActivity,
                            boolean searchByGroupMemberships) {
        this.directoryId = directoryId;
        this.activityState = activityState;
        this.baseAttributesContain = baseAttributesContain;
        // Stored by reference, like the other sets and lists: a caller who changes its set
        // afterwards also changes what getInGroups returns.
        this.inGroups = inGroups;
        this.notInGroups = notInGroups;
        this.applicationAccess = applicationAccess;
        this.includedUsernames = includedUsernames;
        this.excludedUsernames = excludedUsernames;
        this.attributeFilters = attributeFilters;
        this.lastKnownActivityPresent = lastKnownActivityPresent;
        this.lastKnownActivityBefore = lastKnownActivityBefore;
        this.lastKnownActivityOnOrAfter = lastKnownActivityOnOrAfter;
        this.attributesForLastKnownActivity = attributesForLastKnownActivity;
        this.searchByGroupMemberships = searchByGroupMemberships;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public Boolean getActivityState() {
        return activityState;
    }

    @Override
    public String getBaseAttributesContain() {
        return baseAttributesContain;
    }

    @Override
    public Set<String> getInGroups() {
        return inGroups;
    }

    @Override
    public Set<String> getNotInGroups() {
        return notInGroups;
    }

    @Override
    public Set<String> getApplicationAccess() {
        return applicationAccess;
    }

    @Override
    public Set<String> getIncludedUsernames() {
        return includedUsernames;
    }

    @Override
    public Set<String> getExcludedUsernames() {
        return excludedUsernames;
    }

    @Override
    public List<AttributeFilter> getAttributeFilters() {
        return attributeFilters;
    }

    @Override
    public Boolean getLastKnownActivityPresent() {
        return lastKnownActivityPresent;
    }

    @Override
    public Long getLastKnownActivityBefore() {
        return lastKnownActivityBefore;
    }

    @Override
    public Long getLastKnownActivityOnOrAfter() {
        return lastKnownActivityOnOrAfter;
    }

    @Nonnull
    @Override
    public List<String> getAttributesForLastKnownActivity() {
        return attributesForLastKnownActivity;
    }

    @Override
    public boolean isSearchByGroupMemberships() {
        return searchByGroupMemberships;
    }

    @Override
    public String toString() {
        // Collections print through their own toString, but attributeFilters is reduced to its
        // size. For example, a list of three filters prints attributeFilters=3, and a null list
        // prints attributeFilters=null.
        return "SearchFilter{directoryId=" + directoryId + ", activityState=" + activityState
                + ", baseAttributesContain=" + baseAttributesContain + ", inGroups=" + inGroups
                + ", notInGroups=" + notInGroups + ", applicationAccess=" + applicationAccess
                + ", includedUsernames=" + includedUsernames + ", excludedUsernames=" + excludedUsernames
                + ", attributeFilters=" + (attributeFilters == null ? null : attributeFilters.size())
                + ", lastKnownActivityPresent=" + lastKnownActivityPresent
                + ", lastKnownActivityBefore=" + lastKnownActivityBefore
                + ", lastKnownActivityOnOrAfter=" + lastKnownActivityOnOrAfter
                + ", attributesForLastKnownActivity=" + attributesForLastKnownActivity
                + ", searchByGroupMemberships=" + searchByGroupMemberships + "}";
    }
}
