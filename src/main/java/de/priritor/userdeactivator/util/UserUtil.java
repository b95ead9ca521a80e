/*
 * Applies activation-state and group-membership changes to a user through AtlasUserAdapter and
 * skips requests that would change nothing. Deactivation and group removal are also skipped when
 * DestructiveOperationChecker says to omit the user. Each change that is sent is logged and
 * recorded through TrackerUtil with the adapter's result. The result is returned wrapped in an
 * Optional, or empty when no update was sent. Two small helpers build a NOT_MODIFIED result
 * without any update and map a user key to a username.
 */
package de.priritor.userdeactivator.util;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.userdeactivator.rest.ui.helper.DestructiveOperationChecker;
import de.priritor.userdeactivator.tracker.TrackerEntry;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.security.Principal;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("de.priritor.userdeactivator.util.UserUtil")
public class UserUtil {

	private static final Logger log = LoggerFactory.getLogger(UserUtil.class);

	/**
	 * Message of the IllegalStateException thrown when a user has no ATTR_USER_KEY; the
	 * already-in-state log in changeUserIsActiveState throws without this message.
	 */
	public static final String USER_KEY_MISSING = "User key not specified for the user";

	private final AtlasUserAdapter userAdapter;
	private final TrackerUtil trackerUtil;
	private final DestructiveOperationChecker destructiveOperationChecker;

	@Inject
	public UserUtil(AtlasUserAdapter userAdapter, TrackerUtil trackerUtil,
			DestructiveOperationChecker destructiveOperationChecker) {
		this.userAdapter = userAdapter;
		this.trackerUtil = trackerUtil;
		this.destructiveOperationChecker = destructiveOperationChecker;
	}

	/**
	 * Returns empty without calling the adapter when the user already has the requested state, or
	 * when deactivating and the checker says to omit the user; forced is passed only to that
	 * checker.
	 */
	public Optional<AtlasUserResult> changeUserIsActiveState(AtlasUser user, boolean forced, boolean newUserIsActiveState) {
		if (user.isActive() == newUserIsActiveState) {
			// do not interfere with the current state
			if (log.isInfoEnabled()) {
				log.info(
						"User omitted, already in the desired state ({}). Username: {}, user key: {}",
						newUserIsActiveState,
						user.getName(),
						user.get("ATTR_USER_KEY").orElseThrow(IllegalStateException::new)
				);
			}
			return Optional.empty();
		}

		// Only deactivation is gated here; activation goes ahead whatever forced is.
		if (!newUserIsActiveState && destructiveOperationChecker.shouldOmit(user, forced)) {
			return Optional.empty();
		}

		String userName = user.getName();
		// The key is resolved before the update, so a user without a key throws here and no change
		// is sent.
		String userKey = user.get("ATTR_USER_KEY").orElseThrow(() -> new IllegalStateException(USER_KEY_MISSING));

		if (log.isInfoEnabled()) {
			log.info("{} user. Username: {}, user key: {}", newUserIsActiveState ? "Activating" : "Deactivating", userName, userKey);
		}

		// The update copies the user, drops ATTR_EMAIL and ATTR_IS_IGNORE_ACTIVE_ON_UPDATE, and
		// sets only the active flag to the requested value.
		AtlasUserResult result = userAdapter.update(
				AtlasUser.builder()
						.from(user)
						.without("ATTR_EMAIL")
						.without("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE")
						.active(newUserIsActiveState)
						.build()
		);

		if (log.isInfoEnabled()) {
			log.info(
					"{} performed. Username: {}, user key: {}, result: {}",
					newUserIsActiveState ? "Activation" : "Deactivation",
					userName,
					userKey,
					JSONUtil.asJson(result)
			);
		}

		// The tracker entry is written after every update sent, whatever operation the result
		// reports, with result.toString() stored under atlas-user-result.
		trackerUtil.addTracker(
				TrackerEntry.Level.INFO,
				user,
				newUserIsActiveState ? "user activated" : "user deactivated",
				newUserIsActiveState ? "activation performed" : "deactivation performed",
				"atlas-user-result",
				result.toString()
		);

		return Optional.of(result);
	}

	/**
	 * currentUserGroups is read and copied but not modified; removal is gated by the checker,
	 * addition is not.
	 */
	public Optional<AtlasUserResult> addOrRemoveGroups(AtlasUser user, boolean forced, Set<String> groupsToAddOrRemove, boolean addGroups, Set<String> currentUserGroups) {
		if (!addGroups && destructiveOperationChecker.shouldOmit(user, forced)) {
			return Optional.empty();
		}

		// Narrows the request to the real change: with current {a, b} and request {b, c}, adding
		// keeps {c} and removing keeps {b}; the parameter now holds this delta for the logs and
		// tracker below.
		groupsToAddOrRemove = addGroups ? groupsToAddOrRemove.stream().filter((group) -> !currentUserGroups.contains(group)).collect(Collectors.toSet()) : currentUserGroups.stream().filter(groupsToAddOrRemove::contains).collect(Collectors.toSet());

		// An empty delta, including one from an empty request, means the update would change
		// nothing.
		if (groupsToAddOrRemove.isEmpty()) {
			// do not interfere with the current state
			if (log.isInfoEnabled()) {
				log.info(
						"User omitted as {}. Username: {}, user key: {}",
						addGroups ? "already belonging to all of the groups to which should be added" : "not belonging to any of the groups from which should be removed",
						user.getName(),
						user.get("ATTR_USER_KEY").orElseThrow(() -> new IllegalStateException(USER_KEY_MISSING))
				);
			}
			return Optional.empty();
		}

		// In this method the user key is read only inside these log blocks, so with info logging
		// off a user without a key is still updated.
		if (log.isInfoEnabled()) {
			log.info(
					"User will be {} specified groups. Username: {}, user key: {}, groups: {}",
					addGroups ? "added to" : "removed from",
					user.getName(),
					user.get("ATTR_USER_KEY").orElseThrow(() -> new IllegalStateException(USER_KEY_MISSING)),
					groupsToAddOrRemove
			);
		}

		// The full resulting set is sent, not the delta: from the example above, adding gives {a,
		// b, c} and removing gives {a}.
		Set<String> resultGroups = new HashSet<>(currentUserGroups);
		if (addGroups) {
			resultGroups.addAll(groupsToAddOrRemove);
		} else {
			resultGroups.removeAll(groupsToAddOrRemove);
		}

		// The update carries the new ATTR_GROUPS and leaves out ATTR_ACTIVE and ATTR_EMAIL.
		AtlasUserResult result = userAdapter.update(
				AtlasUser.builder()
						.from(user)
						.with("ATTR_GROUPS", resultGroups)
						.without("ATTR_ACTIVE")
						.without("ATTR_EMAIL")
						.build()
		);

		if (log.isInfoEnabled()) {
			log.info(
					"User {} specified groups. Username: {}, user key: {}, groups: {}, result: {}",
					addGroups ? "added to" : "removed from",
					user.getName(),
					user.get("ATTR_USER_KEY").orElseThrow(() -> new IllegalStateException(USER_KEY_MISSING)),
					groupsToAddOrRemove,
					JSONUtil.asJson(result)
			);
		}

		trackerUtil.addTracker(
				TrackerEntry.Level.INFO,
				user,
				addGroups ? "user added to groups" : "user removed from groups",
				addGroups ? "addition of groups performed" : "removal from groups performed",
				"atlas-user-result",
				result.toString(),
				"groups",
				groupsToAddOrRemove.toString()
		);

		return Optional.of(result);
	}

	/**
	 * Builds a result for the user's reference, marked NOT_MODIFIED with the user as input,
	 * without calling the adapter.
	 */
	public AtlasUserResult createNotModifiedAtlasUserResult(AtlasUser user) {
		return AtlasUserResult.builder(user.getReference())
				.inputUser(user)
				.operation(AtlasUserResult.Operation.NOT_MODIFIED)
				.build();
	}

	/**
	 * Looks up the first unique user whose ATTR_USER_KEY equals userKey and returns its principal
	 * name, or empty when the lookup yields no user.
	 */
	public Optional<String> convertToUsername(String userKey) {
		return userAdapter.readFirstUniqueUser(
						AtlasUserReference.create(
								"ATTR_USER_KEY",
								userKey,
								-1L
						)
				)
				.getResultingUser()
				.map(Principal::getName);
	}

}
