/*
 * Bamboo variant of GroupHelper, typed with Void for both user and group, so no real user or group
 * objects pass through it. Only checkGroupExistence consults Bamboo, and it treats any non-null
 * group from the user manager as existing.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;

import java.util.List;

@BambooComponent
public class BambooGroupHelper extends GroupHelper<Void, Void> {

	private final BambooUserManager userManager;

	@Inject
	public BambooGroupHelper(@BambooImport final BambooUserManager userManager) {
		this.userManager = userManager;
	}

	@Override
	public boolean checkGroupExistence(final String groupName) {
		return this.userManager.getGroup(groupName) != null;
	}

	/**
	 * Every other override returns a constant: the membership checks, adding, removing and group
	 * creation return false, and the two instance lookups return null.
	 */
	@Override
	public boolean isUserInGroup(final UserKey userKey, final String groupName) {
		return false;
	}

	@Override
	public boolean isUserInOneOfGroups(final UserKey userKey, final List<String> groupNames) {
		return false;
	}

	@Override
	protected boolean addToGroup(final Void user, final Void group) {
		return false;
	}

	@Override
	protected boolean removeFromGroup(final Void user, final Void group) {
		return false;
	}

	@Override
	protected Void getUserInstance(final UserKey userKey) {
		return null;
	}

	@Override
	protected Void getGroupInstance(final String groupName) {
		return null;
	}

	@Override
	protected boolean tryToCreateGroup(final String groupName) {
		return false;
	}

}
