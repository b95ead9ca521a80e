/*
 * Base for jobs that apply one of four actions to users one at a time. For each user it calls the
 * matching UserUtil method and appends the outcome to a status object, which the subclass then
 * stores. The constructor hands the component provider's result manager to AbstractJob, so partial
 * and final results go to the same store. getInitialResult is fixed to a single shared, empty
 * status object.
 */
package de.priritor.userdeactivator.rest.ui.job;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.SimpleAtlasUserStatusObject;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.util.UserUtil;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for the actual update jobs (e.g. UpdateUsersByUserKeyJob)
 * to perform actions on a list of users.
 *
 */
public abstract class AbstractUpdateUsersJob extends AbstractJob {
    private final Logger log = LoggerFactory.getLogger(AbstractUpdateUsersJob.class);

    public enum Action {DEACTIVATE, ACTIVATE, ADD_TO_GROUPS, REMOVE_FROM_GROUPS}

    /**
     * A single static instance shared by every job of every subclass; getInitialResult always
     * returns this same object.
     */
    private static final SimpleAtlasUserStatusObject INITIAL_RESULT = new SimpleAtlasUserStatusObject();
    protected final ComponentProvider cp;

    protected AbstractUpdateUsersJob(ComponentProvider cp) {
        super(cp.ip.resultManager);
        this.cp = cp;
    }

    /**
     * For each of the four actions this adds exactly one entry to statusObject: the UserUtil
     * result when present, otherwise a not-modified result built for the user. groupsToAddOrRemove
     * is read only by the two group actions, so it may be null for ACTIVATE and DEACTIVATE. Both
     * group calls also pass the user's current ATTR_GROUPS values.
     */
    protected void performAction(UserUtil userUtil,
                                 AtlasUserStatusObject statusObject,
                                 AtlasUser user,
                                 Action action,
                                 @Nullable Set<String> groupsToAddOrRemove,
                                 boolean removeAutoGroupsAddedAttribute,
                                 boolean forced) {
        final Optional<AtlasUserResult> result;
        switch (action) {
            case DEACTIVATE:
                result = userUtil.changeUserIsActiveState(user, forced, false);
                break;
            case ACTIVATE:
                result = userUtil.changeUserIsActiveState(user, forced, true);
                break;
            case ADD_TO_GROUPS:
                result = userUtil.addOrRemoveGroups(user, forced, groupsToAddOrRemove, true, user.getAttributeValues("ATTR_GROUPS"));
                break;
            case REMOVE_FROM_GROUPS:
                result = userUtil.addOrRemoveGroups(user, forced, groupsToAddOrRemove, false, user.getAttributeValues("ATTR_GROUPS"));

                // The attribute is cleared only when the flag is set, the removal modified the
                // user, and a resulting user came back. The update is built from that resulting
                // user: autoGroupsAdded becomes an empty set, and the active and email attributes
                // are left out of the built user.
                if (removeAutoGroupsAddedAttribute && result.isPresent() && result.get().isModified() && result.get().getResultingUser().isPresent()) {
                    log.debug("Removing autoGroupsAdded attribute for user: {}", user.getName());
                    result.ifPresent(atlasUserResult -> cp.mp.atlasUserAdapter.update(
                            AtlasUser.builder()
                                    .from(atlasUserResult.getResultingUser().get())
                                    .with("autoGroupsAdded", Collections.emptySet())
                                    .without("ATTR_ACTIVE")
                                    .without("ATTR_EMAIL")
                                    .build()));
                }
                break;
            default:
                throw new IllegalStateException("Unknown action: " + action);
        }

        // An empty result still yields an entry, so the status object gets one entry per call.
        statusObject.add(result.orElse(userUtil.createNotModifiedAtlasUserResult(user)));
    }

    @Override
    public final Object getInitialResult() {
        return INITIAL_RESULT;
    }
}
