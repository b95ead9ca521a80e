/*
 * Background job that pages through the users matched by the filter. For each user it looks up
 * failed login attempts in the last-activity cache by user key, and returns property rows only for
 * users with at least one recorded attempt. Rows are stored with the search result's total size in
 * a table entity. Empty inclusion keys, a null search result, an offset at or past the end, or a
 * failed page read all store an empty page with total 0. Unlike FindUsersJob, it neither writes
 * the cache to the database first nor retries with a fresh search.
 */
package de.priritor.userdeactivator.rest.ui.job;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunnerRequest;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.reconfigure.api.RestfulTableResultEntity;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.endpoint.Pagination;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run in background to retrieve a page of users together with their failed login attempts.
 */
public class RetrieveLoginAttemptsJob extends UserPropertyAwareAbstractJob {
    private static final Logger log = LoggerFactory.getLogger(RetrieveLoginAttemptsJob.class);

    private final UserFilterUtil.UserFilterParameters filterParameters;
    private final boolean resultCacheDisabled;
    private final boolean filterTimeSinceLastActivityByLogin;
    public RetrieveLoginAttemptsJob(final ComponentProvider componentProvider,
                                    final UserFilterUtil.UserFilterParameters filterParameters,
                                    final boolean resultCacheDisabled,
                                    final boolean filterTimeSinceLastActivityByLogin,
                                    final Pagination pagination) {
        super(componentProvider, pagination);
        this.filterParameters = filterParameters;
        this.resultCacheDisabled = resultCacheDisabled;
        this.filterTimeSinceLastActivityByLogin = filterTimeSinceLastActivityByLogin;
    }

    @Override
    public void processSchedulerJob(final JobRunnerRequest request) {
        // simple precondition check, because we expect failed login attempt
        if (filterParameters.getInclusionKeys().isEmpty()) {
            // With no inclusion keys the search is never run.
            storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
            return;
        }

        UserSearchResult searchResult = UserFilterUtil.getFilteredUsers(getComponentProvider(),
                filterParameters, getEmbeddedCancelHandle(), resultCacheDisabled, filterTimeSinceLastActivityByLogin);

        // A null search result or a failed page read stores an empty page with total 0, as
        // FindUsersJob does.
        if (searchResult == null) {
            storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
            return;
        }

        // An offset equal to the size is already past the last row. For example, with size 20 and
        // offset 20 an empty page is stored, and its total is 0 rather than 20.
        if (getOffset() >= searchResult.size()) {
            storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
            return;
        }

        final List<Optional<AtlasUser>> optionalUsers;

        try {
            // Only AtlasUserOperationFailedException is handled here; any other exception from the
            // read leaves the method without a stored result.
            optionalUsers = searchResult.retrievePage(getOffset(), getLimit());
            // The guard skips building the list of user names when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Unsuccessful login attempts user list retrieved for specific page: offset: {}, limit: {}, users: {}",
                getOffset(), getLimit(), optionalUsers.stream()
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .map(Principal::getName)
                .collect(Collectors.toList()));
            }
        } catch (final AtlasUserOperationFailedException e) {
            log.error("Problem with retrieving a page from the user search result. Offset: {}, limit: {}", getOffset(), getLimit(), e);
            storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
            return;
        }

        final List<Map<String, Object>> usersProperties = optionalUsers.stream()
                .map(optionalUser -> {
                    if (!optionalUser.isPresent()) {
                        // An empty position becomes whatever collectPropertiesForNewDummyUser
                        // returns, not a failed-login row.
                        return collectPropertiesForNewDummyUser();
                    }

                    // Users without a user key are dropped, since the failed-attempt lookup needs
                    // a UserKey.
                    final Optional<String> userKeyOptional = optionalUser.get().get("ATTR_USER_KEY");
                    if (!userKeyOptional.isPresent()) {
                        return Optional.<Map<String, Object>>empty();
                    }

                    // The attempts come back as a SortedSet<Long>; an empty set means none are
                    // recorded, so that user gets no row.
                    final SortedSet<Long> failedLoginAttempts = getComponentProvider().ip.lastActivityCache.getFailedLoginAttempts(new UserKey(userKeyOptional.get()));
                    if (failedLoginAttempts.isEmpty()) {
                        return Optional.<Map<String, Object>>empty();
                    }

                    return collectProperties(optionalUser.get(), filterParameters.getLastActivity(), failedLoginAttempts, false);
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        // Rows can be fewer than the page size while the total stays the full search size. For
        // example, a page of 10 in which 3 users have attempts stores 3 rows with total
        // searchResult.size().
        storeResult(request, new RestfulTableResultEntity<>(usersProperties, searchResult.size()));
    }
}
