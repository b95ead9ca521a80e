/*
 * Handles group membership for Confluence on top of the generic GroupHelper flow. Users are
 * resolved by key and groups by name through the user accessor, while membership checks go through
 * the shared user manager. Members are added and removed while the thread is temporarily
 * authenticated as an active member of the Confluence administrators group. That member is found
 * by walking the group's members and checking each one's active flag through the user adapter. The
 * thread's previous authenticated user is restored afterwards, even if the action throws.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.Group;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class ConfluenceGroupHelper extends GroupHelper<ConfluenceUser, Group> {

    private static final Logger log = LoggerFactory.getLogger(ConfluenceGroupHelper.class);

    /**
     * Group whose members are the candidates for impersonation in executeActionAsAdminUser.
     */
    private static final String ADMIN_GROUP_KEY = "confluence-administrators";

    private final UserManager userManager;

    private final UserAccessor userAccessor;

    private final AtlasUserAdapter atlasUserAdapter;

    @Inject
    public ConfluenceGroupHelper(
            final AtlasUserAdapter atlasUserAdapter,
            @ComponentImport final UserManager userManager,
            @ConfluenceImport final UserAccessor userAccessor
    ) {
        this.atlasUserAdapter = atlasUserAdapter;
        this.userManager = userManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public boolean checkGroupExistence(final String name) {
        return userAccessor.getGroup(name) != null;
    }

    @Override
    public boolean isUserInGroup(final UserKey userKey, final String groupName) {
        // The wall-clock timing around the membership lookup only feeds the debug message.
        final long isUserInGroupStart = System.currentTimeMillis();
        final boolean userInGroup = userManager.isUserInGroup(userKey, groupName);
        final long isUserInGroupEnd = System.currentTimeMillis();

        log.debug("isUserInGroup {} = {} took {} milliseconds", groupName, userInGroup, (isUserInGroupEnd - isUserInGroupStart));
        return userInGroup;
    }

    @Override
    public boolean isUserInOneOfGroups(final UserKey userKey, List<String> groupNames) {
        // Null or empty input yields false rather than an exception. Otherwise groups are checked
        // in list order and the loop stops at the first match: for ["a", "b", "c"] with membership
        // in "b", group "c" is never queried.
        if (userKey == null || groupNames == null || groupNames.isEmpty()) {
            return false;
        }

        for (final String groupName : groupNames) {
            if (isUserInGroup(userKey, groupName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean addToGroup(final ConfluenceUser user, final Group group) {
        // The result only reports whether an active admin could be impersonated and the action ran
        // without throwing. The outcome of addMembership itself is not inspected.
        return executeActionAsAdminUser(() -> userAccessor.addMembership(group, user));
    }

    @Override
    protected boolean removeFromGroup(final ConfluenceUser user, final Group group) {
        log.debug("License Optimizer is about to remove {} from group {}", user.getName(), group.getName());
        return executeActionAsAdminUser(() -> userAccessor.removeMembership(group, user));
    }

    @Override
    protected ConfluenceUser getUserInstance(final UserKey userKey) {
        return userAccessor.getUserByKey(userKey);
    }

    @Override
    protected Group getGroupInstance(final String groupName) {
        return userAccessor.getGroup(groupName);
    }

    /**
     * Looks the user up by the name attribute. A failed lookup and a missing user both count as
     * inactive, so such an account is skipped as an impersonation candidate.
     */
    private boolean isActiveUser(final String userName) {
        final var atlasUserResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", userName, -1L));

        if (atlasUserResult.isSuccess()) {
            final var resultingUser = atlasUserResult.getResultingUser();

            if (resultingUser.isPresent()) {
                return resultingUser.get().isActive();
            }
        }

        return false;
    }

    public boolean executeActionAsAdminUser(final Runnable action) {
        // Members are walked lazily. The loop below stops at the first active one, so an inactive
        // admin listed earlier is passed over.
        final var adminUsers = userAccessor.getMembers(userAccessor.getGroup(ADMIN_GROUP_KEY)).iterator();

        // An empty administrators group is logged apart from a group whose members are all
        // inactive. Both cases return false without running the action.
        if (!adminUsers.hasNext()) {
            log.error("Could not find any admin user in group {} for impersonation to add user to group.", ADMIN_GROUP_KEY);
            return false;
        }

        ConfluenceUser userToImpersonate = null;
        var hasActiveAdminUser = false;

        while (adminUsers.hasNext()) {
            userToImpersonate = adminUsers.next();

            if (isActiveUser(userToImpersonate.getName())) {
                hasActiveAdminUser = true;
                break;
            }
        }

        if (!hasActiveAdminUser) {
            log.error("Could not find any active admin user in group {} for impersonation to add user to group.", ADMIN_GROUP_KEY);
            return false;
        }

        log.trace("Impersonating admin user {}.", userToImpersonate.getName());
        // The current thread's user is saved so the caller's identity comes back afterwards. The
        // finally block restores it even when the action throws; in that case the exception
        // propagates and true is not returned.
        final var previouslyAuthenticatedUser = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.set(userToImpersonate);
        try {
            action.run();
        } finally {
            AuthenticatedUserThreadLocal.set(previouslyAuthenticatedUser);
        }
        return true;
    }

    @Override
    protected boolean tryToCreateGroup(final String groupName) {
        // A null result from createGroup is reported as failure.
        return userAccessor.createGroup(groupName) != null;
    }
}
