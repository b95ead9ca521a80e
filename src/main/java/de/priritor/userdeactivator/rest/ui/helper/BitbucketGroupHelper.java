/*
 * Bitbucket variant of GroupHelper that works with ApplicationUser objects and plain group-name
 * strings. The membership check, the existence check, adding, removing and group creation all run
 * through executeActionAsAdminUser. That method raises the current context to SYS_ADMIN, with a
 * reason text, for the length of one supplier call. Add, remove and create turn the listed
 * Bitbucket failures into a false result, so callers get a boolean instead of an exception. The
 * two instance lookups do not elevate themselves: one turns a user key into an ApplicationUser and
 * the other confirms that a group name exists.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.bitbucket.ForbiddenException;
import com.atlassian.bitbucket.IntegrityException;
import com.atlassian.bitbucket.license.LicenseLimitException;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.NoSuchGroupException;
import com.atlassian.bitbucket.user.NoSuchUserException;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class BitbucketGroupHelper extends GroupHelper<ApplicationUser, String> {

	private static final Logger log = LoggerFactory.getLogger(BitbucketGroupHelper.class);

	private final UserService userService;

	private final SecurityService securityService;

	private final UserAdminService userAdminService;

	@Inject
	public BitbucketGroupHelper(@BitbucketImport final UserService userService,
			@BitbucketImport final SecurityService securityService,
			@BitbucketImport final UserAdminService userAdminService) {
		this.userService = userService;
		this.securityService = securityService;
		this.userAdminService = userAdminService;
	}

	@Override
	public boolean isUserInGroup(final UserKey userKey, final String groupName) {
		// The user is looked up inside the elevated call, and a null user gives false rather than
		// an error.
		return this.executeActionAsAdminUser("Check if user belong to the group", () -> {
			final ApplicationUser user = getUserInstance(userKey);
			return user != null && this.userService.isUserInGroup(user, groupName);
		});
	}

	@Override
	public boolean isUserInOneOfGroups(final UserKey userKey, final List<String> groupNames) {
		// Returns false for any input without consulting Bitbucket.
		return false;
	}

	@Override
	public boolean checkGroupExistence(final String groupName) {
		return this.executeActionAsAdminUser("Check if group exists", () -> this.userService.existsGroup(groupName));
	}

	@Override
	public boolean addToGroup(final ApplicationUser user, final String groupName) {
		return this.executeActionAsAdminUser("Add to group", () -> {
			try {
				// A forbidden call, a licence limit, or an unknown user or group is logged at
				// debug level and gives false. Any other runtime exception still propagates.
				this.userAdminService.addUserToGroups(user.getName(), Collections.singleton(groupName));
			} catch (ForbiddenException | LicenseLimitException | NoSuchGroupException | NoSuchUserException e) {
				log.debug("Problem with adding user to the group. User name: {}, group name: {}", user.getName(),
						groupName);
				return false;
			}
			return true;
		});
	}

	@Override
	protected boolean removeFromGroup(final ApplicationUser user, final String groupName) {
		return this.executeActionAsAdminUser("Remove from group", () -> {
			try {
				// The arguments go in the order group name, then user name, which is the reverse
				// of the order in the add call.
				this.userAdminService.removeUserFromGroup(groupName, user.getName());
			} catch (ForbiddenException | LicenseLimitException | NoSuchGroupException | NoSuchUserException e) {
				log.debug("Problem with removing user from the group. User name: {}, group name: {}", user.getName(),
						groupName);
				return false;
			}
			return true;
		});
	}

	@Override
	protected ApplicationUser getUserInstance(final UserKey userKey) {
		// The key's string value must be the numeric user id; a non-numeric value makes parseInt
		// throw NumberFormatException.
		return this.userService.getUserById(Integer.parseInt(userKey.getStringValue()), true);
	}

	@Override
	protected String getGroupInstance(final String groupName) {
		// The group name itself serves as the group instance, and null signals that no such group
		// exists.
		if (!this.userService.existsGroup(groupName)) {
			return null;
		}
		return groupName;
	}

	@Override
	protected boolean tryToCreateGroup(final String groupName) {
		return this.executeActionAsAdminUser("Create group", () -> {
			try {
				this.userAdminService.createGroup(groupName);
				return true;
			} catch (final IntegrityException e) {
				return false;
			}
		});
	}

	/**
	 * withPermission grants SYS_ADMIN under the given reason, and call runs the supplier with that
	 * permission and returns its result unchanged.
	 */
	private <T> T executeActionAsAdminUser(final String reason, final Supplier<T> actionWithResult) {
		return this.securityService.withPermission(Permission.SYS_ADMIN, reason).call(actionWithResult::get);
	}
}
