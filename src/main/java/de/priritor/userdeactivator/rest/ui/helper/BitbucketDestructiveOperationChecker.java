/*
 * Bitbucket variant of the destructive-operation check; it tells the superclass to omit any user
 * who administers a project or a repository. shouldOmitInternal reads the numeric id stored in the
 * user's "ATTR_USER_KEY" attribute and loads the Bitbucket user. It then tests the two admin
 * permissions in turn and logs at debug level the one that caused the omission.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class BitbucketDestructiveOperationChecker extends DestructiveOperationChecker {

	private static final Logger log = LoggerFactory.getLogger(BitbucketDestructiveOperationChecker.class);

	private final UserService userService;

	private final PermissionService permissionService;

	@Inject
	public BitbucketDestructiveOperationChecker(@BitbucketImport final UserService userService,
			@BitbucketImport final PermissionService permissionService) {
		this.userService = userService;
		this.permissionService = permissionService;
	}

	@Override
	protected boolean shouldOmitInternal(final AtlasUser atlasUser) {
		// A user without that attribute is treated as an error, not skipped: the lookup throws
		// IllegalStateException naming the user. A non-numeric value also throws, from parseInt,
		// since nothing here catches it.
		final String userKey = atlasUser.get("ATTR_USER_KEY").orElseThrow(
				() -> new IllegalStateException("Not able to retrieve user key. User: " + atlasUser.getName()));
		final ApplicationUser user = this.userService.getUserById(Integer.parseInt(userKey), true);
		// The || short-circuits, so a project admin is never tested for repository admin and only
		// the project message is logged.
		return isProjectAdmin(user) || isRepositoryAdmin(user);
	}

	private boolean isProjectAdmin(final ApplicationUser user) {
		if (this.permissionService.hasAnyUserPermission(user, Permission.PROJECT_ADMIN)) {
			log.debug("User {} ({}) omitted - project administrator", user.getName(), user.getId());
			return true;
		}
		return false;
	}

	private boolean isRepositoryAdmin(final ApplicationUser user) {
		if (this.permissionService.hasAnyUserPermission(user, Permission.REPO_ADMIN)) {
			log.debug("User {} ({}) omitted - repository administrator", user.getName(), user.getId());
			return true;
		}
		return false;
	}
}
