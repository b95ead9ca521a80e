/*
 * Answers the application-access check for Bamboo by asking the Bamboo user manager for the user.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import jakarta.inject.Inject;

import java.util.Optional;

import org.acegisecurity.userdetails.UserDetails;

@BambooComponent
public class BambooAuthorizationChecker implements AppAuthorizationChecker {

	private final BambooUserManager userManager;

	@Inject
	public BambooAuthorizationChecker(@BambooImport final BambooUserManager userManager) {
		this.userManager = userManager;
	}

	@Override
	public boolean isUserAuthorized(final String userKey, final String applicationKey) {
		// The application key is not consulted. A user the manager returns null for gives false;
		// otherwise the result is the user's enabled flag.
		return Optional.ofNullable(this.userManager.getBambooUser(userKey))
				.map(UserDetails::isEnabled)
				.orElse(false);
	}
}
