/*
 * Background job that answers a paged user search. It writes the last-activity cache to the
 * database, runs the filter search, reads the page given by the pagination offset and limit, and
 * stores a table entity with one property map per user plus the total hit count. If reading the
 * page fails, it searches again with the result cache disabled and tries once more. A null search
 * result or a second failure stores an empty page with total 0. After a terminate request, no
 * further rows are collected for the page.
 */
package de.priritor.userdeactivator.rest.ui.job;

import com.atlassian.scheduler.JobRunnerRequest;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.reconfigure.api.RestfulTableResultEntity;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.endpoint.Pagination;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindUsersJob extends UserPropertyAwareAbstractJob {
    private static final Logger log = LoggerFactory.getLogger(FindUsersJob.class);

    private final UserFilterUtil.UserFilterParameters filterParameters;
    private final boolean resultCacheDisabled;
    private final boolean filterTimeSinceLastActivityByLogin;

    public FindUsersJob(final ComponentProvider cp,
                        final UserFilterUtil.UserFilterParameters filterParameters,
                        final boolean resultCacheDisabled,
                        final boolean filterTimeSinceLastActivityByLogin,
                        final Pagination pagination) {
        super(cp, pagination);
        this.filterParameters = filterParameters;
        this.resultCacheDisabled = resultCacheDisabled;
        this.filterTimeSinceLastActivityByLogin = filterTimeSinceLastActivityByLogin;
    }

    @Override
    public void processSchedulerJob(JobRunnerRequest request) {
        log.debug("+++ Before calling storeDataInDb() from FindUsers");
        getComponentProvider().ip.lastActivityCache.storeDataInDb();
        log.debug("+++ After calling storeDataInDb() from FindUsers, Before first getFilteredUsers(...)");

        // A null result stores an empty page with total 0 instead of failing the job.
        UserSearchResult searchResult = UserFilterUtil.getFilteredUsers(getComponentProvider(), filterParameters, getEmbeddedCancelHandle(), resultCacheDisabled, filterTimeSinceLastActivityByLogin);
        log.debug("After first getFilteredUsers(...)");

        if (searchResult == null) {
            storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
            return;
        }

        List<Optional<AtlasUser>> optionalUsers;
        try {
            log.debug("Before first searchResult.retrievePage({},{}})", getOffset(), getLimit());
            // The page holds one Optional per position; empty ones are later passed to
            // collectPropertiesForNewDummyUser rather than skipped here.
            optionalUsers = searchResult.retrievePage(getOffset(), getLimit());
            log.debug("After first searchResult.retrievePage(...)");
        } catch (final AtlasUserOperationFailedException | AtlasUserRuntimeException firstAttemptException) {
            // The log text says non-cached when the cache was already disabled for the first
            // search.
            log.debug("Unable to use {} cached search result. Attempting to retrieve a new one.", resultCacheDisabled ? "non-" : "", firstAttemptException);

            log.debug("Before second getFilteredUsers(...)");
            // The retry passes true for resultCacheDisabled whatever the field holds, so this
            // second search never uses a cached result.
            searchResult = UserFilterUtil.getFilteredUsers(getComponentProvider(), filterParameters, getEmbeddedCancelHandle(), true, filterTimeSinceLastActivityByLogin);
            log.debug("After second getFilteredUsers(...)");

            if (searchResult == null) {
                storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
                return;
            }

            try {
                log.debug("Before second searchResult.retrievePage({},{}})", getOffset(), getLimit());
                optionalUsers = searchResult.retrievePage(getOffset(), getLimit());
                log.debug("After second searchResult.retrievePage(...)");
            } catch (final AtlasUserOperationFailedException | AtlasUserRuntimeException secondAttemptException) {
                // Only the second failure is logged at error level; the job then stores an empty
                // page with total 0.
                log.error("Problem with retrieving a page from the user search result. Offset: {}, limit: {}", getOffset(), getLimit(), secondAttemptException);
                storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
                return;
            }
        }

        log.debug("Before usersProperties = optionalUsers.stream()");
        // Once the job is terminated, the first filter drops every remaining element, so a
        // cancelled job stores only the rows collected before cancellation. An empty Optional from
        // either collect method leaves that user out of the rows.
        final List<Map<String, Object>> usersProperties = optionalUsers.stream()
                .filter(unused -> !isTerminated())
                .map(optionalAtlasUser -> optionalAtlasUser.isPresent()
                        ? collectProperties(optionalAtlasUser.get(), filterParameters.getLastActivity(), filterTimeSinceLastActivityByLogin)
                        : collectPropertiesForNewDummyUser())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        log.debug("After usersProperties = optionalUsers.stream(), Before storing the result.");
        // The total is the full hit count, not the row count. For example, offset 20 and limit 10
        // over 35 hits stores at most 10 rows with total 35.
        storeResult(request, new RestfulTableResultEntity<Map<String, Object>>(usersProperties, searchResult.size()));
        log.debug("After storing the result.");
    }
}
