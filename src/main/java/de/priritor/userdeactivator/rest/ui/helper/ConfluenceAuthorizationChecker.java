/*
 * Answers the application-access check for Confluence. It resolves the user from its key and asks
 * the Confluence access manager, with no exemptions applied, whether that user can use Confluence.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;

@ConfluenceComponent
public class ConfluenceAuthorizationChecker implements AppAuthorizationChecker {

	private final UserAccessor userAccessor;

	private final ConfluenceAccessManager accessManager;

	@Inject
	public ConfluenceAuthorizationChecker(@ConfluenceImport final UserAccessor userAccessor,
			@ConfluenceImport final ConfluenceAccessManager accessManager) {
		this.userAccessor = userAccessor;
		this.accessManager = accessManager;
	}

	@Override
	public boolean isUserAuthorized(final String userKey, final String applicationKey) {
		// The user key string is wrapped in a SAL UserKey for the lookup. The applicationKey
		// argument plays no part in the result.
		return this.accessManager
				.getUserAccessStatusNoExemptions(this.userAccessor.getUserByKey(new UserKey(userKey)))
				.canUseConfluence();
	}
}
