/*
 * Finds users matching a set of filter criteria and reuses a cached search result when it can.
 * getFilteredUsers looks the parameters up in the shared search result cache. It returns the
 * stored result unless the caller asks to skip the cache or to filter last activity by login.
 * Otherwise retrieveResult builds a search filter from every parameter, runs the user search and,
 * for searches not filtered by login, stores the result in that cache. UserFilterParameters is the
 * cache key, so its equals and hashCode decide when two requests share one result. A failed search
 * yields null.
 */
package de.priritor.userdeactivator.rest.ui.job;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.util.SearchFilterBuilderUtil;
import de.priritor.userdeactivator.util.cache.SearchResultCache;

import jakarta.annotation.Nullable;

import java.time.Period;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserFilterUtil {
    private static final Logger log = LoggerFactory.getLogger(UserFilterUtil.class);

    private UserFilterUtil() {
        // util class
    }

    /**
     * Both flags are false here, so an existing cache entry for equal parameters is returned as
     * is.
     */
    @Nullable
    public static UserSearchResult getFilteredUsers(ComponentProvider cp, UserFilterParameters parameters, CancelHandle cancelHandle) {
        return getFilteredUsers(cp, parameters, cancelHandle, false, false);
    }

    /**
     * Returns the cached result only when an entry for equal parameters exists and both flags are
     * false; otherwise it runs a fresh search. Returns null when that fresh search fails.
     */
    @Nullable
    public static UserSearchResult getFilteredUsers(ComponentProvider cp,
                                                    UserFilterParameters parameters,
                                                    CancelHandle cancelHandle,
                                                    boolean skipCache,
                                                    boolean filterTimeSinceLastActivityByLogin) {
        // Read on every call, even on a cache hit. The flag shapes the directory part of a fresh
        // search, but it is not part of the cache key.
        boolean isOptimisedUserSearchForAnyDirectoryEnabled = cp.ip.configurationService.load().getIsOptimisedUserSearchForAnyDirectoryEnabled();
        return cp.ip.searchResultCache.getByParameters(parameters)
                .map(result -> {
                        // Returning null from Optional.map yields an empty Optional, so the next
                        // map is skipped and orElseGet runs a fresh search. Example: an entry is
                        // cached and skipCache is true, so the result is empty and retrieveResult
                        // runs.
                        if (skipCache || filterTimeSinceLastActivityByLogin) {
                            // The parameters' hash acts as a short identifier that ties this log
                            // line to the matching cache-hit and retrieval lines.
                            log.debug("Not using cached user search result. Parameters' hash: {}, filterTimeSinceLastActivityByLogin = {}", parameters.hashCode(), filterTimeSinceLastActivityByLogin);
                            return null;
                        }
                        return result;
                    })
                .map(result -> {
                        // Reached only when the previous step kept the cached result.
                        log.debug("Using cached user search result. Parameters' hash: {}", parameters.hashCode());
                        return result;
                    })
                .orElseGet(() ->
                        retrieveResult(cp.mp.atlasUserAdapter, parameters, cancelHandle, cp.ip.searchResultCache, filterTimeSinceLastActivityByLogin, isOptimisedUserSearchForAnyDirectoryEnabled)
                );
    }

    /**
     * Builds the search filter from every parameter, runs the search sorted by name and caches the
     * result under the parameters unless filtering by login. On a search failure it logs and
     * returns null, and nothing is cached.
     */
    private static UserSearchResult retrieveResult(AtlasUserAdapter atlasUserAdapter,
                                                   UserFilterParameters parameters,
                                                   CancelHandle cancelHandle,
                                                   SearchResultCache searchResultCache,
                                                   boolean filterTimeSinceLastActivityByLogin,
                                                   boolean isOptimisedUserSearchForAnyDirectoryEnabled) {
        log.debug("Retrieving new user search result. Parameters' hash: {}", parameters.hashCode());
        SearchFilterBuilder filterBuilder = SearchFilter.builder();
        // Each helper's return value is carried into the next call, so every part is applied to
        // the builder that build() finally sees.
        filterBuilder = SearchFilterBuilderUtil.addExclusionKeysPart(filterBuilder, parameters.getExclusionKeys(), atlasUserAdapter);
        filterBuilder = SearchFilterBuilderUtil.addInclusionKeysPart(filterBuilder, parameters.getInclusionKeys(), atlasUserAdapter);
        filterBuilder = SearchFilterBuilderUtil.addActivityStatusPart(filterBuilder, parameters.getActivityStatus());
        filterBuilder = SearchFilterBuilderUtil.addContentPatternPart(filterBuilder, parameters.getContentPattern());
        filterBuilder = SearchFilterBuilderUtil.addInGroupsPart(filterBuilder, parameters.getInGroups());
        filterBuilder = SearchFilterBuilderUtil.addNotInGroupsPart(filterBuilder, parameters.getNotInGroups());
        filterBuilder = SearchFilterBuilderUtil.addApplicationAccessPart(filterBuilder, parameters.getApplicationAccess());
        // The last-activity part depends on the login flag, yet that flag is not part of
        // UserFilterParameters.
        filterBuilder = SearchFilterBuilderUtil.addLastActivityPart(filterBuilder, parameters.getLastActivity(), filterTimeSinceLastActivityByLogin);
        filterBuilder = SearchFilterBuilderUtil.addDirectoryPart(filterBuilder, parameters.getDirectoryId(), isOptimisedUserSearchForAnyDirectoryEnabled);
        UserSearchResult searchResult;
        try {
            searchResult = atlasUserAdapter.search(filterBuilder.build(), SortBy.name(), cancelHandle);
            // Results filtered by login are not cached because the cache key holds no trace of
            // that flag. Storing one would hand it to a later default-mode request with equal
            // parameters.
            if (!filterTimeSinceLastActivityByLogin) {
                searchResultCache.put(parameters, searchResult);
            }
        } catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e) {
            log.error("Problem with retrieving filtered users", e);
            return null;
        }
        // Reached only after a successful search, so searchResult is assigned here.
        log.debug("Atlas user search result size: {}", searchResult.size());
        return searchResult;
    }

    /**
     * Holds every filter criterion and serves as the search result cache key, so all nine fields
     * take part in equals and hashCode. The sets are stored by reference. If a caller changes one
     * after the object is used as a key, the hash changes and later lookups miss the entry.
     */
    @SuppressWarnings("ClassCanBeRecord")
    public static class UserFilterParameters {
        private final Period lastActivity;
        private final Boolean activityStatus;
        private final String contentPattern;
        private final Set<String> inGroups;
        private final Set<String> notInGroups;
        private final Set<String> applicationAccess;
        private final Set<String> exclusionKeys;
        private final Set<String> inclusionKeys;
        private final long directoryId;

        public UserFilterParameters(Period lastActivity, Boolean activityStatus, String contentPattern, Set<String> inGroups,
                                    Set<String> notInGroups, Set<String> applicationAccess, Set<String> exclusionKeys, Set<String> inclusionKeys, long directoryId) {
            this.lastActivity = lastActivity;
            this.activityStatus = activityStatus;
            this.contentPattern = contentPattern;
            this.inGroups = inGroups;
            this.notInGroups = notInGroups;
            this.applicationAccess = applicationAccess;
            this.exclusionKeys = exclusionKeys;
            this.inclusionKeys = inclusionKeys;
            this.directoryId = directoryId;
        }

        public Period getLastActivity() {
            return lastActivity;
        }

        public Boolean getActivityStatus() {
            return activityStatus;
        }

        public String getContentPattern() {
            return contentPattern;
        }

        public Set<String> getInGroups() {
            return inGroups;
        }

        public Set<String> getNotInGroups() {
            return notInGroups;
        }

        public Set<String> getApplicationAccess() {
            return applicationAccess;
        }

        public Set<String> getExclusionKeys() {
            return exclusionKeys;
        }

        public Set<String> getInclusionKeys() {
            return inclusionKeys;
        }

        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing getClass means an instance of a subclass never equals a plain instance.
            if (o == null || getClass() != o.getClass()) return false;

            UserFilterParameters that = (UserFilterParameters) o;

            if (directoryId != that.directoryId) return false;
            // A nullable field matches when both sides are null or equals() holds. Period compares
            // years, months and days separately, so P1M and P30D are different keys. The sets
            // compare by content.
            if (lastActivity != null ? !lastActivity.equals(that.lastActivity) : that.lastActivity != null) return false;
            if (activityStatus != null ? !activityStatus.equals(that.activityStatus) : that.activityStatus != null)
                return false;
            if (contentPattern != null ? !contentPattern.equals(that.contentPattern) : that.contentPattern != null)
                return false;
            if (inGroups != null ? !inGroups.equals(that.inGroups) : that.inGroups != null) return false;
            if (notInGroups != null ? !notInGroups.equals(that.notInGroups) : that.notInGroups != null) return false;
            if (applicationAccess != null ? !applicationAccess.equals(that.applicationAccess) : that.applicationAccess != null)
                return false;
            if (exclusionKeys != null ? !exclusionKeys.equals(that.exclusionKeys) : that.exclusionKeys != null)
                return false;
            return inclusionKeys != null ? inclusionKeys.equals(that.inclusionKeys) : that.inclusionKeys == null;
        }

        @Override
        public int hashCode() {
            // A null field contributes 0. Each step multiplies the running value by 31 before
            // adding the next field's hash, and int overflow simply wraps.
            int result = lastActivity != null ? lastActivity.hashCode() : 0;
            result = 31 * result + (activityStatus != null ? activityStatus.hashCode() : 0);
            result = 31 * result + (contentPattern != null ? contentPattern.hashCode() : 0);
            result = 31 * result + (inGroups != null ? inGroups.hashCode() : 0);
            result = 31 * result + (notInGroups != null ? notInGroups.hashCode() : 0);
            result = 31 * result + (applicationAccess != null ? applicationAccess.hashCode() : 0);
            result = 31 * result + (exclusionKeys != null ? exclusionKeys.hashCode() : 0);
            result = 31 * result + (inclusionKeys != null ? inclusionKeys.hashCode() : 0);
            // Folds the 64-bit id into 32 bits by XOR-ing its halves. Example: id 4294967301 (2^32
            // + 5) has a high half of 1 and a low half of 5, and 5 ^ 1 gives 4.
            result = 31 * result + (int) (directoryId ^ (directoryId >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "UserFilterParameters{" +
                    "lastActivity=" + lastActivity +
                    ", activityStatus=" + activityStatus +
                    ", contentPattern='" + contentPattern + '\'' +
                    ", inGroups=" + inGroups +
                    ", notInGroups=" + notInGroups +
                    ", applicationAccess=" + applicationAccess +
                    ", exclusionKeys=" + exclusionKeys +
                    ", inclusionKeys=" + inclusionKeys +
                    ", directoryId=" + directoryId +
                    '}';
        }
    }

}
