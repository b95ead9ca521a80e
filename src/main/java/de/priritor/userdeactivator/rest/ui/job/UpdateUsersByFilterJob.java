/*
 * Background job that reruns the filter search and applies one action to each matched user that
 * has a user key and passes the last-activity period check. Per-user outcomes are collected in a
 * status object. After each processed user it purges the search result cache and stores the status
 * so far as a partial result; when the loop ends it stores the status as the final result. In
 * failed-login-attempt mode, empty inclusion keys end the job at once with an empty status, as
 * does a null search result. A terminate request marks the status cancelled and stops before the
 * next user.
 */
package de.priritor.userdeactivator.rest.ui.job;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunnerRequest;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleAtlasUserStatusObject;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.util.SearchFilterBuilderUtil;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run in background to perform an action on a set of users, based on the applied filters,
 * which are provided as the parameter of the constructor (and are typically used to
 * present a result to the user, before the update operation is performed).
 *
 */
public class UpdateUsersByFilterJob extends AbstractUpdateUsersJob {
    private final UserFilterUtil.UserFilterParameters filterParameters;
    private final boolean resultCacheDisabled;
    private final boolean filterTimeSinceLastActivityByLogin;
    private final Action action;
    private final Set<String> groups;
    private final boolean removeAutoGroupsAddedAttribute;
    private final boolean forced;
    private final boolean isFailedLoginAttemptMode;
    private final Logger log = LoggerFactory.getLogger(UpdateUsersByFilterJob.class);
    public UpdateUsersByFilterJob(final ComponentProvider componentProvider,
                                  final UserFilterUtil.UserFilterParameters filterParameters,
                                  final boolean resultCacheDisabled,
                                  final boolean filterTimeSinceLastActivityByLogin,
                                  final Action action,
                                  final Set<String> groups,
                                  final boolean removeAutoGroupsAddedAttribute,
                                  final boolean forced,
                                  final boolean isFailedLoginAttemptMode) {
        super(componentProvider);
        this.filterParameters = filterParameters;
        this.resultCacheDisabled = resultCacheDisabled;
        this.filterTimeSinceLastActivityByLogin = filterTimeSinceLastActivityByLogin;
        this.action = action;
        this.groups = groups;
        this.removeAutoGroupsAddedAttribute = removeAutoGroupsAddedAttribute;
        this.forced = forced;
        this.isFailedLoginAttemptMode = isFailedLoginAttemptMode;
    }

    @Override
    public void processSchedulerJob(final JobRunnerRequest request) {
        // precondition check, because we work only with failed login attempt in this mode
        if (isFailedLoginAttemptMode) {
            if (filterParameters.getInclusionKeys().isEmpty()) {
                // A new empty status object is stored here, not the shared initial result.
                storeResult(request, new SimpleAtlasUserStatusObject());
                return;
            }
        }

        //must be called before proceeding
        cp.ip.lastActivityCache.storeDataInDb();
        // The result cache flag is used as given, with no second search if the result is null.
        final UserSearchResult searchResult = UserFilterUtil.getFilteredUsers(cp, filterParameters, getEmbeddedCancelHandle(), resultCacheDisabled, filterTimeSinceLastActivityByLogin);

        if (searchResult == null) {
            storeResult(request, new SimpleAtlasUserStatusObject());
            return;
        }

        final AtlasUserStatusObject statusObject = new SimpleAtlasUserStatusObject();

        // The whole search result is iterated, not one page. Cancellation is checked before each
        // user, so a user already in progress is finished.
        for (final Optional<AtlasUser> user : searchResult) {
            if (isTerminated()) {
                statusObject.cancel();
                break;
            }

            // Empty entries, users without a key, and users failing the period check add nothing
            // to the status object.
            if (!user.isPresent()) {
                continue;
            }

            final AtlasUser atlasUser = user.get();
            // The AtomicReference only holds the key so the lambda can set it; a missing
            // ATTR_USER_KEY leaves it null.
            final AtomicReference<UserKey> userKey = new AtomicReference<>();
            atlasUser.get("ATTR_USER_KEY").ifPresent(userKeyAsString -> userKey.set(new UserKey(userKeyAsString)));

            if (userKey.get() == null) {
                continue;
            }

            // Without a last-activity filter the cache is not read, and the check below gets an
            // empty timestamp.
            final OptionalLong lastActivity = filterParameters.getLastActivity() == null ? OptionalLong.empty() : cp.ip.lastActivityCache.getLastActivity(userKey.get());
            log.debug("action = {}, lastActivityFilter = {} ", action, filterParameters.getLastActivity());

            if (!SearchFilterBuilderUtil.validateLastActivityPeriodAgainstTimestamp(cp.mp, filterParameters.getLastActivity(), lastActivity, atlasUser)) {
                continue;
            }

            // performAction adds exactly one entry per processed user, so each stored partial
            // result grows by one. For example, after the third processed user it holds three
            // results.
            performAction(cp.ip.userUtil, statusObject, atlasUser, action, groups, removeAutoGroupsAddedAttribute, forced);
            cp.ip.searchResultCache.purge();
            // The whole status object is serialized again on every call to storePartialResult.
            storePartialResult(request, statusObject);
        }

        // Also reached after the cancel break, so a cancelled job stores the outcomes gathered so
        // far as its final result.
        storeResult(request, statusObject);
    }
}
