/*
 * Implements the generic group helper for Jira. Users are resolved by key and groups by name
 * through the Jira user manager, and membership checks go through the shared user manager. Adding
 * and removing members go through Jira's user utility, and group creation goes through the group
 * manager. The listed permission and operation exceptions from those calls are caught, logged and
 * turned into false, so callers of the public GroupHelper methods get a boolean instead of those
 * exceptions.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraGroupHelper extends GroupHelper<ApplicationUser, Group> {

    private static final Logger log = LoggerFactory.getLogger(JiraGroupHelper.class);

    /**
     * Two user managers are held. This shared one answers membership questions by UserKey, while
     * the Jira one below resolves user and group objects.
     */
    private final UserManager salUserManager;

    private final com.atlassian.jira.user.util.UserManager userManager;

    private final UserUtil userUtil;

    private final GroupManager groupManager;

    @Inject
    public JiraGroupHelper(
            @ComponentImport final UserManager salUserManager,
            @JiraImport("jiraUserManager") final com.atlassian.jira.user.util.UserManager jiraUserManager,
            @JiraImport final UserUtil userUtil,
            @JiraImport final GroupManager groupManager
    ) {
        this.salUserManager = salUserManager;
        this.userManager = jiraUserManager;
        this.userUtil = userUtil;
        this.groupManager = groupManager;
    }

    @Override
    public boolean checkGroupExistence(final String name) {
        return userManager.getGroup(name) != null;
    }

    @Override
    public boolean isUserInGroup(final UserKey userKey, final String groupName) {
        // The timing wraps only the membership lookup and is reported at trace level.
        final long isUserInGroupStart = System.currentTimeMillis();
        final boolean userInGroup = salUserManager.isUserInGroup(userKey, groupName);
        final long isUserInGroupEnd = System.currentTimeMillis();

        log.trace("isUserInGroup {} = {} took {} milliseconds", groupName, userInGroup, (isUserInGroupEnd - isUserInGroupStart));
        return userInGroup;
    }

    @Override
    public boolean isUserInOneOfGroups(final UserKey userKey, List<String> groupNames) {
        // Null or empty arguments give false. Otherwise the first group the user belongs to ends
        // the loop, and later groups are not checked.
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
    protected boolean addToGroup(final ApplicationUser user, final Group group) {
        try {
            // Only PermissionException and AddException become false. Any other exception thrown
            // here propagates to the caller.
            userUtil.addUserToGroup(group, user);
            log.debug("License Optimizer added {} to group {}", user.getUsername(), group.getName());
            return true;
        } catch (final PermissionException | AddException e) {
            log.error(
                    "Problem with adding user to the group. User key: {}, user name: {}, group name: {}",
                    user.getKey(),
                    user.getName(),
                    group.getName()
            );
            return false;
        }
    }

    @Override
    protected boolean removeFromGroup(final ApplicationUser user, final Group group) {
        try {
            // Follows the same contract as adding: the two listed checked exceptions yield false,
            // and success is logged at trace level.
            userUtil.removeUserFromGroup(group, user);
            log.trace("License Optimizer removed {} from group {}", user.getUsername(), group.getName());
            return true;
        } catch (final PermissionException | RemoveException e) {
            log.error(
                    "Problem with removing user from group. User key: {}, user name: {}, group name: {}",
                    user.getKey(),
                    user.getName(),
                    group.getName()
            );
            return false;
        }
    }

    @Override
    protected ApplicationUser getUserInstance(final UserKey userKey) {
        // The SAL key is unwrapped to its string form because the Jira user manager looks users up
        // by string key.
        return userManager.getUserByKey(userKey.getStringValue());
    }

    @Override
    protected Group getGroupInstance(final String groupName) {
        return userManager.getGroup(groupName);
    }

    @Override
    protected boolean tryToCreateGroup(final String groupName) {
        try {
            // A null result from createGroup counts as failure, as do the two caught exceptions.
            // For example, a name the directory rejects as invalid returns false and is logged at
            // debug level.
            return groupManager.createGroup(groupName) != null;
        } catch (final OperationNotPermittedException | InvalidGroupException e) {
            log.debug("Problem with creating group '{}'", groupName);
            return false;
        }
    }
}
