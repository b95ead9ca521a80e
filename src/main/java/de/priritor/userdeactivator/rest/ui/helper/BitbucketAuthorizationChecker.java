/*
 * Answers the application-access check for Bitbucket by testing whether the user holds the global
 * LICENSED_USER permission. The application key is not used.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class BitbucketAuthorizationChecker implements AppAuthorizationChecker {

	private static final Logger log = LoggerFactory.getLogger(BitbucketAuthorizationChecker.class);

	private final UserService userService;

	private final PermissionService permissionService;

	@Inject
	public BitbucketAuthorizationChecker(@BitbucketImport final UserService userService,
			@BitbucketImport final PermissionService permissionService) {
		this.userService = userService;
		this.permissionService = permissionService;
	}

	@Override
	public boolean isUserAuthorized(final String userKey, final String applicationKey) {
		// The user key must be the decimal numeric user id, so parseInt turns "42" into 42 for the
		// lookup. A non-numeric key such as "abc" is logged at warn level and yields false instead
		// of propagating the exception.
		try {
			return this.permissionService
					.hasGlobalPermission(this.userService.getUserById(Integer.parseInt(userKey), true),
							Permission.LICENSED_USER);
		} catch (final NumberFormatException e) {
			log.warn("Incorrect format of user key: {}", userKey);
			return false;
		}
	}
}
