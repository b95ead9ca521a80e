/*
 * Collects the criteria for a user search through chained setters and passes them all to
 * SearchFilterImpl in build. Each setter returns the builder itself. The varargs overloads turn
 * their arguments into a Set or List and delegate to the collection overload. A criterion never
 * set stays null, or keeps its default, and is handed over in that state. Calling a setter again
 * replaces the earlier value; nothing is merged.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SearchFilterBuilder {
    /**
     * Default handed to the filter when directoryId is never called.
     */
    private long directoryId = -4L;
    /**
     * Boxed so that null can mean "not set", which differs from an explicit true or false.
     */
    private Boolean activityState = null;
    private String baseAttributesContain = null;
    private Set<String> inGroups = null;
    private Set<String> notInGroups = null;
    private Set<String> applicationAccess = null;
    private Set<String> includedUsernames = null;
    private Set<String> excludedUsernames = null;
    private List<AttributeFilter> attributeFilters = null;
    /**
     * This and the two Long bounds below are boxed, so null means the criterion is absent.
     */
    private Boolean lastKnownActivityPresent = null;
    private Long lastKnownActivityBefore = null;
    private Long lastKnownActivityOnOrAfter = null;
    private boolean searchByGroupMemberships = false;
    /**
     * Default names of the attributes treated as last-known activity; it can be replaced through
     * attributesForLastKnownActivity.
     */
    @Nonnull
    private List<String> attributesForLastKnownActivity = Arrays.asList("lastAuthenticated", "login.lastLoginMillis", "lastActivityMillis");

    public SearchFilterBuilder() {
    }

    public SearchFilterBuilder directoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public SearchFilterBuilder activityState(boolean activityState) {
        this.activityState = activityState;
        return this;
    }

    public SearchFilterBuilder baseAttributesContain(String baseAttributesContain) {
        this.baseAttributesContain = baseAttributesContain;
        return this;
    }

    public SearchFilterBuilder inGroups(Set<String> inGroups) {
        this.inGroups = inGroups;
        return this;
    }

    public SearchFilterBuilder inGroups(String... inGroups) {
        // Duplicate group names collapse into one entry because they are collected into a Set; an
        // empty call gives an empty set, not null.
        return this.inGroups((Set)Stream.of(inGroups).collect(Collectors.toSet()));
    }

    public SearchFilterBuilder notInGroups(Set<String> notInGroups) {
        this.notInGroups = notInGroups;
        return this;
    }

    public SearchFilterBuilder notInGroups(String... notInGroups) {
        return this.notInGroups((Set)Stream.of(notInGroups).collect(Collectors.toSet()));
    }

    public SearchFilterBuilder applicationAccess(Set<String> applicationAccess) {
        this.applicationAccess = applicationAccess;
        return this;
    }

    public SearchFilterBuilder applicationAccess(String... applicationAccess) {
        return this.applicationAccess((Set)Stream.of(applicationAccess).collect(Collectors.toSet()));
    }

    public SearchFilterBuilder includedUsernames(Set<String> includedUsernames) {
        this.includedUsernames = includedUsernames;
        return this;
    }

    public SearchFilterBuilder includedUsernames(String... includedUsernames) {
        return this.includedUsernames((Set)Stream.of(includedUsernames).collect(Collectors.toSet()));
    }

    public SearchFilterBuilder excludedUsernames(Set<String> excludedUsernames) {
        this.excludedUsernames = excludedUsernames;
        return this;
    }

    public SearchFilterBuilder excludedUsernames(String... excludedUsernames) {
        return this.excludedUsernames((Set)Stream.of(excludedUsernames).collect(Collectors.toSet()));
    }

    /**
     * Accepts null, which clears an earlier bound.
     */
    public SearchFilterBuilder lastKnownActivityBefore(Long lastKnownActivityBefore) {
        this.lastKnownActivityBefore = lastKnownActivityBefore;
        return this;
    }

    public SearchFilterBuilder lastKnownActivityOnOrAfter(Long lastKnownActivityOnOrAfter) {
        this.lastKnownActivityOnOrAfter = lastKnownActivityOnOrAfter;
        return this;
    }

    public SearchFilterBuilder lastKnownActivityPresent(Boolean lastKnownActivityPresent) {
        this.lastKnownActivityPresent = lastKnownActivityPresent;
        return this;
    }

    public SearchFilterBuilder attributeFilters(List<AttributeFilter> attributeFilters) {
        this.attributeFilters = attributeFilters;
        return this;
    }

    public SearchFilterBuilder attributeFilters(AttributeFilter... attributeFilters) {
        // Arrays.asList wraps the varargs array as a fixed-size list, so the filter cannot add to
        // or remove from it.
        return this.attributeFilters(Arrays.asList(attributeFilters));
    }

    /**
     * Marked Nonnull because the default list is replaced wholesale rather than merged.
     */
    public SearchFilterBuilder attributesForLastKnownActivity(@Nonnull List<String> attributesForLastKnownActivity) {
        this.attributesForLastKnownActivity = attributesForLastKnownActivity;
        return this;
    }

    public SearchFilterBuilder attributesForLastKnownActivity(@Nonnull String... attributesForLastKnownActivity) {
        return this.attributesForLastKnownActivity(Arrays.asList(attributesForLastKnownActivity));
    }

    public SearchFilterBuilder searchByGroupMemberships(boolean searchByGroupMemberships) {
        this.searchByGroupMemberships = searchByGroupMemberships;
        return this;
    }

    /**
     * Passes the builder's current references as they are, so the same builder can build several
     * filters; a later setter call affects only filters built after it.
     */
    public SearchFilter build() {
        return new SearchFilterImpl(this.directoryId, this.activityState, this.baseAttributesContain, this.inGroups, this.notInGroups, this.applicationAccess, this.includedUsernames, this.excludedUsernames, this.attributeFilters, this.lastKnownActivityPresent, this.lastKnownActivityBefore, this.lastKnownActivityOnOrAfter, this.attributesForLastKnownActivity, this.searchByGroupMemberships);
    }
}
