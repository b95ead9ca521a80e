/*
 * Background job that applies one action to users named by user key. Each key is converted to a
 * username, the user is read from the given directory, and performAction records the outcome in a
 * shared status object. After each user it purges the search result cache and stores the status so
 * far as a partial result, then stores it as the final result at the end. Keys without a username,
 * unknown usernames and users that cannot be read are logged at debug level and skipped.
 */
package de.priritor.userdeactivator.rest.ui.job;

import com.atlassian.scheduler.JobRunnerRequest;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.SimpleAtlasUserStatusObject;
import de.priritor.userdeactivator.provider.ComponentProvider;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run in background and performing an action on a list of users,
 * retrieved by the given list of user keys.
 *
 */
public class UpdateUsersByUserKeyJob extends AbstractUpdateUsersJob {
    private static final Logger log = LoggerFactory.getLogger(UpdateUsersByUserKeyJob.class);

    private final Set<String> userKeys;
    private final Action action;
    private final Set<String> groups;
    private final long directoryId;
    private final boolean removeAutoGroupsAddedAttribute;
    private final boolean forced;

    public UpdateUsersByUserKeyJob(final ComponentProvider componentProvider,
                                   final Set<String> userKeys,
                                   final Action action,
                                   final Set<String> groups,
                                   final long directoryId,
                                   final boolean removeAutoGroupsAddedAttribute,
                                   boolean forced) {
        super(componentProvider);
        this.userKeys = userKeys;
        this.action = action;
        this.groups = groups;
        this.directoryId = directoryId;
        this.removeAutoGroupsAddedAttribute = removeAutoGroupsAddedAttribute;
        this.forced = forced;
    }

    @Override
    public void processSchedulerJob(JobRunnerRequest request) {
        // An empty key set returns without storing any result, while the other jobs store an empty
        // one.
        if (userKeys.isEmpty()) {
            return;
        }

        final AtlasUserStatusObject statusObject = new SimpleAtlasUserStatusObject();

        // Keys are processed in the iteration order of the given set; a terminate request is
        // honoured only between keys.
        for (String userKey : userKeys) {
            if (isTerminated()) {
                statusObject.cancel();
                break;
            }

            // A key that cannot be converted adds nothing to the status object.
            final Optional<String> usernameOptional = cp.ip.userUtil.convertToUsername(userKey);

            if (!usernameOptional.isPresent()) {
                log.debug("Not able to retrieve username for the user key: {}", userKey);
                continue;
            }

            // directory id -4 is looked up as -1
            long finalDirectoryId = directoryId;
            if (finalDirectoryId == -4L) {
                finalDirectoryId = -1L;
            }

            // The lookup goes by ATTR_NAME in the adjusted directory. The result must report
            // success and carry a user before the action runs.
            final AtlasUserResult userResult = cp.mp.atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", usernameOptional.get(), finalDirectoryId));

            if (!userResult.isSuccess()) {
                log.debug("Unknown username: {}", usernameOptional.get());
                continue;
            }

            final Optional<AtlasUser> optionalUser = userResult.getResultingUser();

            if (!optionalUser.isPresent()) {
                log.debug("Not able to retrieve user for the user key: {}", userKey);
                continue;
            }

            // Every user that reaches this call adds one entry to the status object, so the
            // partial result stored below grows by one per user.
            performAction(cp.ip.userUtil, statusObject, optionalUser.get(), action, groups, removeAutoGroupsAddedAttribute, forced);
            cp.ip.searchResultCache.purge();
            storePartialResult(request, statusObject);
        }

        // Also reached after the cancel break, so the outcomes gathered so far are stored as the
        // final result.
        storeResult(request, statusObject);
    }
}
