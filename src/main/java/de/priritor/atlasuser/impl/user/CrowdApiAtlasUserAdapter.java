/*
 * Maps Crowd users to AtlasUser values and back, using DirectoryManager for storage and injected
 * adapters for application data, application access, permissions, user keys and licences. Reads
 * start in findCrowdUser, which resolves a reference by name or user key, and end in toAtlasUser,
 * which merges the stored attributes with computed ATTR_ keys; updates use both before and after
 * writing. search scans each chosen directory name by name, builds a full AtlasUser for every
 * candidate and filters it in memory, and its result reads users again lazily through
 * readFirstUniqueUser. The Crowd-attribute calls find their user through locate and write through
 * writeAttributes.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserValidator;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.ExceptionToResultBuilderMapper;
import de.priritor.userdeactivator.licenselimits.LicenseLimits;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads, searches and updates the host's users through Crowd's DirectoryManager. The base data of a
 * user (name, e-mail, display name, active flag, groups, admin rights) is kept under "ATTR_" keys,
 * the Crowd attributes under their own names, and the host application's data under the keys of the
 * product's {@link ApplicationAttributeAdapter}.
 * <p>
 * Directory IDs in references and filters: -1 stands for the first directory, in search order, that
 * holds the user; in searches -1 and -4 stand for the users the application sees (the first user of
 * each name in directory order) and -3 for every user of every directory. A reference with -3 or -4
 * looks in every directory and must match exactly one user there (else NOT_UNIQUE).
 */
@Named
public class CrowdApiAtlasUserAdapter implements AtlasUserAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CrowdApiAtlasUserAdapter.class);

    /**
     * Markers accepted in a search's application-access set. ANY_APPLICATION widens the set to
     * every available application. NO_APPLICATION does the same and inverts the match, keeping
     * only users without access; see AccessGroups.
     */
    static final String ANY_APPLICATION = "ANY_APPLICATION";
    static final String NO_APPLICATION = "NO_APPLICATION";

    /**
     * The attributes that hold a user's last activity unless a search names others. Their largest
     * value becomes "ATTR_LAST_KNOWN_ACTIVITY".
     */
    private static final List<String> DEFAULT_LAST_ACTIVITY_ATTRIBUTES =
            Collections.unmodifiableList(Arrays.asList("lastAuthenticated", "login.lastLoginMillis", "lastActivityMillis"));

    /**
     * Keys computed from the Crowd user or handled by this adapter; they are never stored as Crowd
     * attributes. Other "ATTR_" keys (e.g. "ATTR_LIC_OPTIMIZER_TEMPORARY_LICENSE_EXPIRY") are plain
     * attributes.
     */
    public static final Set<String> SPECIAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ATTR_NAME", "ATTR_NEW_NAME", "ATTR_ID", "ATTR_USER_KEY", "ATTR_ACTIVE", "ATTR_EMAIL", "ATTR_FULLNAME",
            "ATTR_FIRSTNAME", "ATTR_LASTNAME", "ATTR_GROUPS", "ATTR_IS_KEEP_GROUPS", "ATTR_IS_ADMIN",
            "ATTR_IS_SYSADMIN", "ATTR_IS_IGNORE_ACTIVE_ON_UPDATE", "ATTR_LAST_KNOWN_ACTIVITY",
            "ATTR_PROFILE_PICTURE_DATA", "ATTR_PROFILE_PICTURE_FILENAME", "ATTR_CONFLUENCE_LAST_AUTHENTICATED",
            "ATTR_BITBUCKET_LAST_AUTHENTICATED", "ATLAS_USER_TIMESTAMP")));

    private final DirectoryManager directoryManager;
    /**
     * Supplies the host application's own attributes, the key-to-name lookup and the
     * application-level last authentication. It is consulted in reads, updates, searches and key
     * listings.
     */
    private final ApplicationAttributeAdapter applicationAttributeAdapter;
    private final ApplicationAccessAdapter applicationAccessAdapter;
    private final PermissionChecker permissionChecker;
    private final AtlasUserValidator atlasUserValidator;
    private final UserKeyProvider userKeyProvider;
    private final HostProductProvider hostProductProvider;
    private final LicenseLimits licenseLimits;

    @Inject
    public CrowdApiAtlasUserAdapter(@ComponentImport DirectoryManager directoryManager,
                                    ApplicationAttributeAdapter applicationAttributeAdapter,
                                    ApplicationAccessAdapter applicationAccessAdapter,
                                    PermissionChecker permissionChecker,
                                    AtlasUserValidator atlasUserValidator,
                                    UserKeyProvider userKeyProvider,
                                    HostProductProvider hostProductProvider,
                                    LicenseLimits licenseLimits) {
        this.directoryManager = directoryManager;
        this.applicationAttributeAdapter = applicationAttributeAdapter;
        this.applicationAccessAdapter = applicationAccessAdapter;
        this.permissionChecker = permissionChecker;
        this.atlasUserValidator = atlasUserValidator;
        this.userKeyProvider = userKeyProvider;
        this.hostProductProvider = hostProductProvider;
        this.licenseLimits = licenseLimits;
    }

    /* ************************** create / delete (not used by the plugin) ************************** */

    @Override
    public AtlasUserResultBuilder createAndReturnBuilder(@Nonnull AtlasUser userToCreate, long lastKnownTimestamp,
                                                         @Nullable AttributeIndex attributeIndex,
                                                         @Nullable Collection<String> knownKeys, boolean simulate) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public AtlasUserResult delete(@Nonnull AtlasUserReference userToDelete, @Nullable AttributeIndex attributeIndex,
                                  @Nullable Collection<String> knownAttributeKeys, boolean simulate) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public AtlasUserResultBuilder createOrUpdateAndReturnBuilder(@Nonnull AtlasUser userToCreateOrUpdate,
                                                                 CopyBehaviour copyBehaviour, long lastKnownTimestamp,
                                                                 @Nullable AttributeIndex attributeIndex,
                                                                 @Nullable Collection<String> knownKeys, boolean simulate) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nullable
    @Override
    public AttributeIndex buildIndex(long applicationId, @Nonnull String key, @Nonnull AtlasUserStatusObject statusObject) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Override
    public void applyToAll(long applicationId, @Nonnull AtlasUserFunction functionToApply,
                           @Nonnull AtlasUserStatusObject statusObject, @Nullable Collection<String> knownKeys,
                           boolean simulate) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Override
    public void applyToAll(long applicationId, @Nonnull AtlasUserFunction functionToApply,
                           @Nonnull AtlasUserStatusObject statusObject, int batchSize,
                           @Nullable Collection<String> knownKeys, boolean simulate) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    /* ************************** read ************************** */

    /**
     * Finds the user by "ATTR_NAME" or "ATTR_USER_KEY". The result is NOT_MODIFIED with the user as
     * initial and resulting user, or FAILED with NOT_FOUND, DIRECTORY_NOT_FOUND, NOT_UNIQUE or
     * INVALID_SEARCH_ATTRIBUTE.
     */
    @Nonnull
    @Override
    public AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference userToFind,
                                               @Nullable AttributeIndex attributeIndex,
                                               @Nullable Collection<String> knownAttributeKeys) {
        // Built before the lookup, so a failure result still names the reference that was
        // searched.
        final AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToFind);
        try {
            // Both steps can fail: the lookup with not-found, not-unique or unsearchable errors,
            // the conversion while reading groups. RuntimeException is caught as well, so an
            // unexpected failure also ends as a failed result instead of leaving the method.
            final AtlasUser user = toAtlasUser(findCrowdUser(userToFind), knownAttributeKeys);
            // Nothing is changed, so the same user serves as both the initial and the resulting
            // state.
            return resultBuilder.initialUser(user).resultingUser(user).build();
        } catch (UserNotFoundException | DirectoryNotFoundException | AttributeNotSearchableException
                 | AtlasUserNotUniqueException | OperationFailedException | RuntimeException e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e).build();
        }
    }

    /**
     * Resolves a reference to the Crowd user it stands for.
     */
    @Nonnull
    private UserWithAttributes findCrowdUser(@Nonnull AtlasUserReference reference)
            throws UserNotFoundException, DirectoryNotFoundException, AttributeNotSearchableException,
            AtlasUserNotUniqueException, OperationFailedException {
        final String value = reference.getFindByAttributeValue();
        final long directoryId = reference.getDirectoryId();
        // Only these two lookup keys are supported. Any other find-by attribute ends in
        // AttributeNotSearchableException, which callers turn into a failed result.
        switch (reference.getFindByAttributeName()) {
            case "ATTR_NAME":
                return findByName(value, directoryId);
            case "ATTR_USER_KEY":
                // With directory -1 the application's key lookup also names the directory, so the
                // user is read there directly. Any other directory ID takes only the user name
                // from the key and then resolves it as findByName does for that ID.
                if (directoryId == -1L) {
                    final UserKeyProvider.UsernameAndDirectory found = resolveKey(() -> userKeyProvider.getUsernameAndDirectoryForUserKey(value), value);
                    return directoryManager.findUserWithAttributesByName(found.getDirectory(), found.getUsername());
                }
                final String username = resolveKey(() -> applicationAttributeAdapter.getUsernameForKey(value), value);
                return findByName(username, directoryId);
            default:
                throw new AttributeNotSearchableException("Users cannot be looked up by " + reference.getFindByAttributeName());
        }
    }

    /**
     * Runs a user key lookup of the application; no answer, or a key the application cannot read
     * (e.g. a non-numeric key on Bitbucket), means there is no such user.
     */
    @Nonnull
    private static <T> T resolveKey(@Nonnull java.util.function.Supplier<T> lookup, @Nonnull String key) throws UserNotFoundException {
        final T found;
        try {
            // Any runtime failure of the lookup becomes UserNotFoundException and keeps the cause,
            // so a key the application cannot parse reads as "no such user" rather than as an
            // error.
            found = lookup.get();
        } catch (RuntimeException e) {
            throw new UserNotFoundException("No user with key " + key, e);
        }
        if (found == null) {
            throw new UserNotFoundException("No user with key " + key);
        }
        return found;
    }

    @Nonnull
    private UserWithAttributes findByName(@Nonnull String username, long directoryId)
            throws UserNotFoundException, DirectoryNotFoundException, AtlasUserNotUniqueException, OperationFailedException {
        // -3 and -4 scan all active directories and demand exactly one match. -1 scans them and
        // takes the first hit. Any other ID, including other negative values, goes straight to
        // Crowd for that single directory.
        final boolean allDirectories = directoryId == -3L || directoryId == -4L;
        if (directoryId != -1L && !allDirectories) {
            return directoryManager.findUserWithAttributesByName(directoryId, username);
        }
        UserWithAttributes found = null;
        // For example, with user anna in active directories 5 and 9, in that order: -1 returns the
        // user in 5 at once, while -3 throws NOT_UNIQUE naming 5 and 9 on the second hit.
        for (Directory directory : activeDirectories()) {
            try {
                final UserWithAttributes user = directoryManager.findUserWithAttributesByName(directory.getId(), username);
                if (!allDirectories) {
                    return user;
                }
                if (found != null) {
                    throw new AtlasUserNotUniqueException("User " + username + " is in directory " + found.getDirectoryId()
                            + " and in directory " + user.getDirectoryId());
                }
                found = user;
            } catch (UserNotFoundException e) {
                // Absence from one directory is normal while scanning, so it is only traced and
                // the loop moves on.
                logger.trace("User {} not in directory {}", username, directory.getId());
            }
        }
        // Reached after a full scan found nobody, which ends in UserNotFoundException for both -1
        // and the all-directory selectors.
        if (found == null) {
            throw new UserNotFoundException("No user named " + username);
        }
        return found;
    }

    /**
     * Active directories in search order.
     */
    private List<Directory> activeDirectories() {
        // Keeps the order findAllDirectories returns, which is what makes "first directory" under
        // -1 mean first in search order. Inactive directories are left out of every scan.
        return directoryManager.findAllDirectories().stream().filter(Directory::isActive).collect(Collectors.toList());
    }

    /**
     * Builds the AtlasUser of a Crowd user: base data, groups, admin rights, Crowd attributes, the
     * application's attributes and the last known activity.
     */
    @Nonnull
    private AtlasUser toAtlasUser(@Nonnull UserWithAttributes crowdUser, @Nullable Collection<String> knownKeys)
            throws DirectoryNotFoundException, OperationFailedException {
        final long directoryId = crowdUser.getDirectoryId();
        final String name = crowdUser.getName();
        // The reference always uses the name and the real directory, even when the user was found
        // by key or through -1, so later reads land on this exact user.
        final AtlasUserBuilder builder = AtlasUser.builder()
                .findBy("ATTR_NAME", name)
                .in(directoryId);

        // Crowd attributes first, so the computed keys below win over same-named stored ones.
        for (String key : crowdUser.getKeys()) {
            final Set<String> values = crowdUser.getValues(key);
            // Stored values under special keys are skipped, so a Crowd attribute named like a
            // computed key can never shadow the computed value.
            if (values != null && !SPECIAL_ATTRIBUTES.contains(key)) {
                builder.with(key, values);
            }
        }

        // ATTR_ID is a name-based UUID of directory ID and lower-cased name. The same user always
        // gets the same ID, and Anna and anna in directory 5 share it, while the same name in
        // directory 9 gets another.
        builder.with("ATTR_NAME", name)
                .with("ATTR_ID", UUID.nameUUIDFromBytes((directoryId + ":" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString())
                .active(crowdUser.isActive())
                .with("ATTR_GROUPS", getDirectGroups(directoryId, name));
        // E-mail and display-name keys are set only when Crowd holds a value, so an absent key
        // means Crowd held null.
        if (crowdUser.getEmailAddress() != null) {
            builder.with("ATTR_EMAIL", crowdUser.getEmailAddress());
        }
        if (crowdUser.getDisplayName() != null) {
            builder.with("ATTR_FULLNAME", crowdUser.getDisplayName());
        }
        // Rights are asked of the permission checker by user name, not by directory.
        builder.with("ATTR_IS_ADMIN", isAdmin(name, false));
        builder.with("ATTR_IS_SYSADMIN", isAdmin(name, true));

        // The application adapter receives the builder after the Crowd and base keys are already
        // in it.
        applicationAttributeAdapter.readApplicationAttributes(crowdUser, builder, knownKeys);

        final long applicationLevel = applicationAttributeAdapter.getLastAuthenticatedFromApplicationLevel(crowdUser);
        // Activity is taken from the values already gathered in the builder, with missing
        // attributes counting as empty, plus the application-level value. The key is set only when
        // some value was found.
        final OptionalLong lastKnownActivity = lastKnownActivity(key -> builder.get(key).orElse(Collections.emptySet()),
                DEFAULT_LAST_ACTIVITY_ATTRIBUTES, applicationLevel);
        if (lastKnownActivity.isPresent()) {
            builder.with("ATTR_LAST_KNOWN_ACTIVITY", String.valueOf(lastKnownActivity.getAsLong()));
        }
        return builder.build();
    }

    /**
     * The largest numeric value among the given attributes, and the application's own record of the
     * last authentication when "lastAuthenticated" is among them.
     */
    private static OptionalLong lastKnownActivity(@Nonnull Function<String, Set<String>> values, @Nonnull List<String> attributes,
                                                  long applicationLevel) {
        // Starts at Long.MIN_VALUE with a separate found flag, so a result is reported only when
        // at least one value parsed. For example, the values 1700, " 1800 " and x give 1800; x is
        // logged and skipped.
        long max = Long.MIN_VALUE;
        boolean found = false;
        for (String attribute : attributes) {
            for (String value : values.apply(attribute)) {
                try {
                    max = Math.max(max, Long.parseLong(value.trim()));
                    found = true;
                } catch (NumberFormatException e) {
                    logger.debug("Ignoring non-numeric activity value {}={}", attribute, value);
                }
            }
        }
        // The application value counts only when lastAuthenticated is among the attributes and
        // only when it is positive, so a zero or negative value never becomes an activity.
        if (attributes.contains("lastAuthenticated") && applicationLevel > 0) {
            max = Math.max(max, applicationLevel);
            found = true;
        }
        return found ? OptionalLong.of(max) : OptionalLong.empty();
    }

    /**
     * The flag picks the system-admin check over the plain admin check.
     */
    private boolean isAdmin(@Nonnull String username, boolean sysAdmin) {
        try {
            return sysAdmin ? permissionChecker.isSysAdmin(username) : permissionChecker.isAdmin(username);
        } catch (UserNotFoundException e) {
            // A user the application does not know (e.g. shadowed by a same-named user in a higher
            // directory) has no rights of its own.
            return false;
        }
    }

    /**
     * The names of the groups of the user's directory the user is a direct member of.
     */
    @Nonnull
    private Set<String> getDirectGroups(long directoryId, @Nonnull String username)
            throws DirectoryNotFoundException, OperationFailedException {
        // A sorted set, so the groups come out in name order.
        final Set<String> groups = new TreeSet<>();
        // Lists every group of the directory and asks Crowd about direct membership in each one,
        // so there is one membership query per group. Nested memberships are not included.
        final List<String> groupNames = directoryManager.searchGroups(directoryId,
                new GroupQuery<>(String.class, GroupType.GROUP, NullRestrictionImpl.INSTANCE, 0, EntityQuery.ALL_RESULTS));
        for (String groupName : groupNames) {
            if (directoryManager.isUserDirectGroupMember(directoryId, username, groupName)) {
                groups.add(groupName);
            }
        }
        return groups;
    }

    /* ************************** update ************************** */

    /**
     * Brings the stored user in line with the given one: the active flag (unless
     * "ATTR_IS_IGNORE_ACTIVE_ON_UPDATE" is set), e-mail address and display name when present, the
     * groups when "ATTR_GROUPS" is present (only added when "ATTR_IS_KEEP_GROUPS" is true), the Crowd
     * attributes present (an attribute without values is removed) and the application's attributes.
     * Keys the given user leaves out are not touched. When simulating, nothing is written and the
     * resulting user shows what would have been stored. The timestamp is not checked, since the
     * stored user is read again right before the change.
     */
    @Nonnull
    @Override
    public AtlasUserResultBuilder updateAndReturnBuilder(@Nonnull AtlasUser userToUpdate, long lastKnownTimestamp,
                                                         @Nullable AttributeIndex attributeIndex,
                                                         @Nullable Collection<String> knownAttributeKeys, boolean simulate) {
        // The result starts from the input's reference and carries the simulate flag, so callers
        // can tell a dry run from a real one.
        final AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToUpdate.getReference())
                .inputUser(userToUpdate)
                .simulated(simulate);

        final UserWithAttributes crowdUser;
        final AtlasUser initialUser;
        try {
            // The stored user is read fresh, and every comparison below is made against it. A
            // lookup or conversion failure returns the mapped error at once, before anything is
            // written.
            crowdUser = findCrowdUser(userToUpdate.getReference());
            initialUser = toAtlasUser(crowdUser, knownAttributeKeys);
        } catch (UserNotFoundException | DirectoryNotFoundException | AttributeNotSearchableException
                 | AtlasUserNotUniqueException | OperationFailedException e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }
        resultBuilder.initialUser(initialUser);

        try {
            // Validation runs before any write; a failure returns VALIDATION_FAILED with nothing
            // changed.
            atlasUserValidator.validateForUpdate(userToUpdate);
            final Optional<String> newName = userToUpdate.get("ATTR_NEW_NAME");
            // A new name equal to the current one (compared case-sensitively) does not count as a
            // rename. A different name is still validated first, so an invalid name reports
            // VALIDATION_FAILED rather than OPERATION_FAILED; either way the update stops without
            // writing.
            if (newName.isPresent() && !newName.get().equals(crowdUser.getName())) {
                atlasUserValidator.validateForRenaming(userToUpdate);
                return resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
                        .errorString("Renaming " + crowdUser.getName() + " to " + newName.get() + " is not supported");
            }
        } catch (AtlasUserValidationFailedException e) {
            return resultBuilder.errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED).errorString(e.getMessage());
        }

        final long directoryId = crowdUser.getDirectoryId();
        final String username = crowdUser.getName();
        // In a dry run, changes go into a copy of the initial user instead of into Crowd. A null
        // builder means real writes.
        final AtlasUserBuilder simulatedBuilder = simulate ? initialUser.newBuilder() : null;
        // Failures of the steps below are collected here instead of thrown, so one failing step
        // does not stop the others.
        final List<String> errors = new ArrayList<>();

        // The order is base data, then groups, then Crowd attributes. Each step compares against
        // the initial user read above, not against the outcome of the previous step.
        updateBaseData(crowdUser, userToUpdate, resultBuilder, simulatedBuilder, errors);
        updateGroups(directoryId, username, initialUser, userToUpdate, resultBuilder, simulatedBuilder, errors);
        updateAttributes(directoryId, username, initialUser, userToUpdate, resultBuilder, simulatedBuilder, errors);

        // Application attributes are written only when every Crowd step succeeded.
        if (errors.isEmpty()) {
            applicationAttributeAdapter.updateApplicationAttributes(crowdUser, userToUpdate, resultBuilder, simulatedBuilder);
        }

        if (simulatedBuilder != null) {
            // In a dry run the resulting user is the copy holding the planned changes. Otherwise
            // the user is read back from Crowd, so the result shows what was really stored.
            resultBuilder.resultingUser(simulatedBuilder.build());
        } else {
            try {
                resultBuilder.resultingUser(toAtlasUser(directoryManager.findUserWithAttributesByName(directoryId, username), knownAttributeKeys));
            } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
                // A failed read-back leaves the resulting user unset and counts as an error, even
                // when the writes above succeeded.
                errors.add("Reading " + username + " after the update failed: " + e.getMessage());
            }
        }

        // Any collected error makes the whole result OPERATION_FAILED, with one message per
        // failure, even when some changes were made.
        if (!errors.isEmpty()) {
            errors.forEach(resultBuilder::errorString);
            resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
        }
        return resultBuilder;
    }

    private void updateBaseData(@Nonnull UserWithAttributes crowdUser, @Nonnull AtlasUser userToUpdate,
                                @Nonnull AtlasUserResultBuilder resultBuilder, @Nullable AtlasUserBuilder simulatedBuilder,
                                @Nonnull List<String> errors) {
        // Starts from the stored user, so fields that are not changed are written back as they
        // are; only the three fields below may differ.
        final UserTemplate template = new UserTemplate(crowdUser);
        boolean changed = false;

        // A missing flag means false, and so does any text other than "true" (case aside).
        final boolean ignoreActive = Boolean.parseBoolean(userToUpdate.get("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE").orElse("false"));
        // The active flag is applied only when the input has ATTR_ACTIVE, the ignore flag is off
        // and the value really differs.
        if (userToUpdate.containsKey("ATTR_ACTIVE") && !ignoreActive && userToUpdate.isActive() != crowdUser.isActive()) {
            template.setActive(userToUpdate.isActive());
            changed = true;
        }
        final Optional<String> email = userToUpdate.get("ATTR_EMAIL");
        // The comparison is exact, so a change of case in the e-mail counts as a change, and a
        // stored null differs from any present value.
        if (email.isPresent() && !email.get().equals(crowdUser.getEmailAddress())) {
            template.setEmailAddress(email.get());
            changed = true;
        }
        final Optional<String> displayName = userToUpdate.get("ATTR_FULLNAME");
        if (displayName.isPresent() && !displayName.get().equals(crowdUser.getDisplayName())) {
            template.setDisplayName(displayName.get());
            changed = true;
        }
        // Nothing differs, so there is no write and the result is not marked as updated.
        if (!changed) {
            return;
        }

        if (simulatedBuilder != null) {
            // The simulated user takes the template's values for all three fields, not only the
            // changed ones; e-mail and display name are set only when they are non-null.
            simulatedBuilder.active(template.isActive());
            if (template.getEmailAddress() != null) {
                simulatedBuilder.with("ATTR_EMAIL", template.getEmailAddress());
            }
            if (template.getDisplayName() != null) {
                simulatedBuilder.with("ATTR_FULLNAME", template.getDisplayName());
            }
            resultBuilder.updatedIfNotAdded();
            return;
        }
        try {
            // One updateUser call writes all changed fields together. On failure none of them is
            // marked as updated, and the message goes to the error list.
            directoryManager.updateUser(crowdUser.getDirectoryId(), template);
            resultBuilder.updatedIfNotAdded();
        } catch (DirectoryPermissionException | DirectoryNotFoundException | UserNotFoundException
                 | OperationFailedException e) {
            errors.add("Updating user " + crowdUser.getName() + " failed: " + e.getMessage());
        }
    }

    private void updateGroups(long directoryId, @Nonnull String username, @Nonnull AtlasUser initialUser,
                              @Nonnull AtlasUser userToUpdate, @Nonnull AtlasUserResultBuilder resultBuilder,
                              @Nullable AtlasUserBuilder simulatedBuilder, @Nonnull List<String> errors) {
        // Without ATTR_GROUPS in the input, memberships are left alone. An ATTR_GROUPS key with no
        // values instead removes every group, unless keep-groups is set.
        if (!userToUpdate.containsKey("ATTR_GROUPS")) {
            return;
        }
        final boolean keepGroups = Boolean.parseBoolean(userToUpdate.get("ATTR_IS_KEEP_GROUPS").orElse("false"));
        // Both sides compare case-insensitively, so Devs and devs count as the same group and
        // cause neither an add nor a remove.
        final Set<String> current = caseInsensitive(initialUser.getAttributeValues("ATTR_GROUPS"));
        final Set<String> wanted = caseInsensitive(userToUpdate.getAttributeValues("ATTR_GROUPS"));

        // For example, with current {a, b} and wanted {B, c}, toAdd is {c} and toRemove is {a}.
        // With keep-groups set, toRemove is empty and a stays.
        final Set<String> toAdd = caseInsensitive(wanted);
        toAdd.removeAll(current);
        final Set<String> toRemove = caseInsensitive(keepGroups ? Collections.emptySet() : current);
        toRemove.removeAll(wanted);
        if (toAdd.isEmpty() && toRemove.isEmpty()) {
            return;
        }

        // Tracks the membership as it stands after each successful step; only the simulated user
        // uses it.
        final Set<String> resulting = caseInsensitive(current);
        for (String group : toAdd) {
            try {
                if (simulatedBuilder == null) {
                    directoryManager.addUserToGroup(directoryId, username, group);
                } else {
                    // The group must exist for the simulated addition to be reported.
                    directoryManager.findGroupWithAttributesByName(directoryId, group);
                }
                resulting.add(group);
                // Each successful add marks the result as updated. A failing group is recorded as
                // an error, and the remaining groups are still processed.
                resultBuilder.updatedIfNotAdded();
            } catch (DirectoryPermissionException | DirectoryNotFoundException | UserNotFoundException
                     | GroupNotFoundException | OperationFailedException e) {
                errors.add("Adding " + username + " to group " + group + " failed: " + e.getMessage());
            }
        }
        for (String group : toRemove) {
            try {
                // A dry run does no check before a removal, since the group comes from the user's
                // own current memberships.
                if (simulatedBuilder == null) {
                    directoryManager.removeUserFromGroup(directoryId, username, group);
                }
                resulting.remove(group);
                resultBuilder.updatedIfNotAdded();
            } catch (DirectoryPermissionException | DirectoryNotFoundException | UserNotFoundException
                     | GroupNotFoundException | MembershipNotFoundException | OperationFailedException e) {
                errors.add("Removing " + username + " from group " + group + " failed: " + e.getMessage());
            }
        }
        // Only the simulated user is given the new group set; after real writes, the groups come
        // from reading Crowd again.
        if (simulatedBuilder != null) {
            simulatedBuilder.with("ATTR_GROUPS", resulting);
        }
    }

    /**
     * A TreeSet in case-insensitive order: values differing only in case collapse into the first
     * one added, and contains ignores case.
     */
    private static Set<String> caseInsensitive(@Nonnull Collection<String> values) {
        final Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(values);
        return set;
    }

    private void updateAttributes(long directoryId, @Nonnull String username, @Nonnull AtlasUser initialUser,
                                  @Nonnull AtlasUser userToUpdate, @Nonnull AtlasUserResultBuilder resultBuilder,
                                  @Nullable AtlasUserBuilder simulatedBuilder, @Nonnull List<String> errors) {
        // Goes over the input's keys only, so stored attributes the input leaves out are never
        // removed.
        for (String key : userToUpdate.getAttributeKeys()) {
            // Computed keys and keys with an application prefix are skipped here; application keys
            // are handed to the application adapter afterwards.
            if (!isCrowdAttribute(key)) {
                continue;
            }
            final Set<String> wanted = userToUpdate.getAttributeValues(key);
            final Set<String> current = initialUser.getAttributeValues(key);
            try {
                // An empty value set means remove. If the user has no such attribute there is
                // nothing to do; otherwise the attribute is deleted, or in a dry run dropped from
                // the copy.
                if (wanted.isEmpty()) {
                    if (!initialUser.containsKey(key)) {
                        continue;
                    }
                    if (simulatedBuilder == null) {
                        directoryManager.removeUserAttributes(directoryId, username, key);
                    } else {
                        simulatedBuilder.without(key);
                    }
                } else {
                    // Set equality, so the same values in another order are no change, while a
                    // change of case in a value is a change.
                    if (wanted.equals(current)) {
                        continue;
                    }
                    if (simulatedBuilder == null) {
                        // Replaces the attribute's values with the wanted set, one call per
                        // attribute.
                        directoryManager.storeUserAttributes(directoryId, username, Collections.singletonMap(key, wanted));
                    } else {
                        simulatedBuilder.with(key, wanted);
                    }
                }
                resultBuilder.updatedIfNotAdded();
            } catch (DirectoryPermissionException | DirectoryNotFoundException | UserNotFoundException
                     | OperationFailedException e) {
                errors.add("Writing attribute " + key + " of " + username + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * Crowd attributes are all keys that are neither computed by this adapter nor owned by a host
     * application.
     */
    private static boolean isCrowdAttribute(@Nonnull String key) {
        // For example, department is a Crowd attribute; ATTR_GROUPS is not, being special, and
        // neither is any key starting with one of the application prefixes.
        return !SPECIAL_ATTRIBUTES.contains(key) && AtlasUserKeys.APPLICATION_PREFIXES.stream().noneMatch(key::startsWith);
    }

    /* ************************** search ************************** */

    @Nonnull
    @Override
    public UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, CancelHandle cancelHandle)
            throws InvalidSearchFilterException, AtlasUserOperationFailedException,
            de.priritor.atlasuser.api.exception.DirectoryNotFoundException {
        final long directoryId = searchFilter.getDirectoryId();
        final List<Directory> directories;
        // Both all-users selectors and -1 scan the active directories in search order. Other
        // negative IDs are rejected, and a non-negative ID searches only that directory, whether
        // it is active or not.
        if (directoryId == -1L || directoryId == -3L || directoryId == -4L) {
            directories = activeDirectories();
        } else if (directoryId < 0) {
            throw new InvalidSearchFilterException("Unknown directory selector " + directoryId);
        } else {
            try {
                directories = Collections.singletonList(directoryManager.findDirectoryById(directoryId));
            } catch (DirectoryNotFoundException e) {
                // Crowd's checked exception is rethrown as the plugin's own exception of the same
                // simple name, keeping the cause.
                throw new de.priritor.atlasuser.api.exception.DirectoryNotFoundException("Directory " + directoryId + " was not found", e);
            }
        }
        // -1 and -4 keep only the first user of each lower-cased name, the one the application
        // sees; -3 keeps every user in every directory.
        final boolean onlyVisibleUsers = directoryId == -1L || directoryId == -4L;
        // Access groups and directly granted users are resolved once here rather than once per
        // user.
        final AccessGroups accessGroups = new AccessGroups(searchFilter.getApplicationAccess());

        final List<AtlasUser> found = new ArrayList<>();
        // Lower-cased names already met in earlier directories; used only in the visible-users
        // modes.
        final Set<String> seenNames = new HashSet<>();
        try {
            for (Directory directory : directories) {
                // Fetches all names of the directory in one call and then loads each candidate in
                // turn.
                final List<String> names = directoryManager.searchUsers(directory.getId(),
                        new UserQuery<>(String.class, NullRestrictionImpl.INSTANCE, 0, EntityQuery.ALL_RESULTS));
                for (String name : names) {
                    // Cancellation is checked before every name. A cancelled search still returns
                    // the users matched so far, sorted.
                    if (cancelHandle != null && cancelHandle.isCancelled()) {
                        logger.debug("User search cancelled after {} users", found.size());
                        return new CrowdUserSearchResult(sort(found, sortBy));
                    }
                    // The name is recorded before any filter runs, so a shadowed user in a later
                    // directory stays hidden even when the visible one fails the filter.
                    if (onlyVisibleUsers && !seenNames.add(name.toLowerCase())) {
                        continue;
                    }
                    // Name filters run before the user is loaded, which spares the full conversion
                    // for excluded names.
                    if (!matchesName(searchFilter, name)) {
                        continue;
                    }
                    final UserWithAttributes crowdUser;
                    try {
                        crowdUser = directoryManager.findUserWithAttributesByName(directory.getId(), name);
                    } catch (UserNotFoundException e) {
                        // A user that vanished between listing and loading is skipped.
                        continue;
                    }
                    try {
                        final AtlasUser user = toAtlasUser(crowdUser, null);
                        if (matches(searchFilter, user, crowdUser, accessGroups)) {
                            found.add(user);
                        }
                    } catch (RuntimeException e) {
                        // A runtime failure on one user is logged and skips only that user;
                        // Crowd's checked failures leave through the outer catch and abort the
                        // search.
                        logger.warn("Skipping user {} of directory {} in the search: {}", name, directory.getId(), e.toString());
                    }
                }
            }
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            // A missing directory or a failing Crowd call mid-search ends the whole search, and
            // the matches gathered so far are dropped.
            throw new AtlasUserOperationFailedException("User search failed: " + e.getMessage(), e);
        }
        logger.debug("User search {} found {} users", searchFilter, found.size());
        return new CrowdUserSearchResult(sort(found, sortBy));
    }

    private static List<AtlasUser> sort(@Nonnull List<AtlasUser> users, @Nonnull SortBy sortBy) {
        // Sorts a copy with the caller's comparator; the list of found users stays in scan order.
        final List<AtlasUser> sorted = new ArrayList<>(users);
        sorted.sort(sortBy.getComparator());
        return sorted;
    }

    private static boolean matchesName(@Nonnull SearchFilter filter, @Nonnull String name) {
        // Name filters ignore case. An include list that is set but empty excludes everyone, while
        // an empty exclude list excludes no one.
        if (filter.getIncludedUsernames() != null && filter.getIncludedUsernames().stream().noneMatch(name::equalsIgnoreCase)) {
            return false;
        }
        return filter.getExcludedUsernames() == null || filter.getExcludedUsernames().stream().noneMatch(name::equalsIgnoreCase);
    }

    private boolean matches(@Nonnull SearchFilter filter, @Nonnull AtlasUser user, @Nonnull UserWithAttributes crowdUser,
                            @Nonnull AccessGroups accessGroups) {
        // Criteria are checked in order, and the first failing one rejects the user; a null
        // criterion is skipped.
        if (filter.getActivityState() != null && user.isActive() != filter.getActivityState()) {
            return false;
        }
        if (filter.getBaseAttributesContain() != null) {
            // Case-insensitive substring search over name, display name and e-mail, with missing
            // values counting as empty; for example, ann matches Joanna as well as ANN@host.
            final String text = filter.getBaseAttributesContain().toLowerCase();
            final boolean contained = Arrays.asList("ATTR_NAME", "ATTR_FULLNAME", "ATTR_EMAIL").stream()
                    .map(key -> user.get(key).orElse(""))
                    .anyMatch(value -> value.toLowerCase().contains(text));
            if (!contained) {
                return false;
            }
        }
        final Set<String> groups = caseInsensitive(user.getAttributeValues("ATTR_GROUPS"));
        // inGroups needs at least one of its groups, not all of them, so an empty inGroups list
        // rejects every user. notInGroups rejects on any single match. Both compare
        // case-insensitively through the set built above.
        if (filter.getInGroups() != null && filter.getInGroups().stream().noneMatch(groups::contains)) {
            return false;
        }
        if (filter.getNotInGroups() != null && filter.getNotInGroups().stream().anyMatch(groups::contains)) {
            return false;
        }
        if (!accessGroups.matches(user.getName(), groups)) {
            return false;
        }
        if (filter.getAttributeFilters() != null) {
            // Every attribute filter must pass on the user's full attribute map.
            final Map<String, Set<String>> attributes = user.getAttributes();
            for (AttributeFilter attributeFilter : filter.getAttributeFilters()) {
                if (!attributeFilter.test(attributes)) {
                    return false;
                }
            }
        }
        if (filter.getLastKnownActivityPresent() != null || filter.getLastKnownActivityBefore() != null
                || filter.getLastKnownActivityOnOrAfter() != null) {
            // The activity attributes come from the filter and may differ from the default set
            // behind ATTR_LAST_KNOWN_ACTIVITY. The application-level value is fetched only when
            // lastAuthenticated is among them.
            final List<String> activityAttributes = filter.getAttributesForLastKnownActivity();
            final long applicationLevel = activityAttributes.contains("lastAuthenticated")
                    ? applicationAttributeAdapter.getLastAuthenticatedFromApplicationLevel(crowdUser)
                    : AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
            final OptionalLong activity = lastKnownActivity(user::getAttributeValues, activityAttributes, applicationLevel);
            if (filter.getLastKnownActivityPresent() != null && activity.isPresent() != filter.getLastKnownActivityPresent()) {
                return false;
            }
            // Both bounds need an activity value, so a user without one fails either bound. For
            // example, activity 100 passes before 200 and on-or-after 100, but fails on-or-after
            // 101.
            if (filter.getLastKnownActivityBefore() != null
                    && !(activity.isPresent() && activity.getAsLong() < filter.getLastKnownActivityBefore())) {
                return false;
            }
            if (filter.getLastKnownActivityOnOrAfter() != null
                    && !(activity.isPresent() && activity.getAsLong() >= filter.getLastKnownActivityOnOrAfter())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The application-access criterion of a search, resolved to groups and direct users once per
     * search.
     */
    private final class AccessGroups {
        private final boolean restricted;
        private final boolean noApplication;
        private final Set<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        private final Set<String> users = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        AccessGroups(@Nullable Set<String> applicationKeys) {
            // A null or empty key set means there is no access criterion, and every user matches.
            this.restricted = applicationKeys != null && !applicationKeys.isEmpty();
            this.noApplication = restricted && applicationKeys.contains(NO_APPLICATION);
            if (!restricted) {
                return;
            }
            // With either marker, the groups and users of every available application are
            // collected; otherwise only those of the keys given.
            final Collection<String> keys = noApplication || applicationKeys.contains(ANY_APPLICATION)
                    ? applicationAccessAdapter.getAvailableApplicationKeys()
                    : applicationKeys;
            for (String key : keys) {
                groups.addAll(applicationAccessAdapter.getGroupsGivingAccess(key));
                users.addAll(applicationAccessAdapter.getUsersWithDirectAccess(key));
            }
        }

        boolean matches(@Nonnull String username, @Nonnull Set<String> userGroups) {
            if (!restricted) {
                return true;
            }
            // Access means being a directly granted user or belonging to any access group, both
            // compared case-insensitively. NO_APPLICATION flips the outcome: a user in an access
            // group matches a normal criterion but fails NO_APPLICATION.
            final boolean hasAccess = users.contains(username) || userGroups.stream().anyMatch(groups::contains);
            return noApplication != hasAccess;
        }
    }

    /**
     * The users found by a search. Iteration and pages read each user again by name in its directory.
     */
    private final class CrowdUserSearchResult implements UserSearchResult {
        private final List<AtlasUserReference> references;
        private final List<String> userKeys;

        CrowdUserSearchResult(@Nonnull List<AtlasUser> users) {
            // Keeps only references, so the found users are not held, and each page or iteration
            // shows the user as read at that moment.
            this.references = users.stream().map(AtlasUser::getReference).collect(Collectors.toList());
            // Users without ATTR_USER_KEY are left out, so this list can be shorter than size().
            this.userKeys = users.stream().map(user -> user.get("ATTR_USER_KEY").orElse(null))
                    .filter(Objects::nonNull).collect(Collectors.toList());
        }

        @Override
        public int size() {
            return references.size();
        }

        @Nonnull
        @Override
        public List<Optional<AtlasUser>> retrievePage(int offset, int limit) throws AtlasUserOperationFailedException {
            // Negative bounds fail, and an offset past the end gives an empty page. For example,
            // with 5 references, offset 3 and limit 10 give the users at positions 3 and 4.
            if (offset < 0 || limit < 0) {
                throw new AtlasUserOperationFailedException("Invalid page offset " + offset + " or limit " + limit);
            }
            final List<Optional<AtlasUser>> page = new ArrayList<>();
            for (int i = offset; i < references.size() && i - offset < limit; i++) {
                // Each entry is a fresh read through readFirstUniqueUser using the stored
                // reference.
                page.add(read(references.get(i)));
            }
            return page;
        }

        @Nonnull
        @Override
        public Collection<String> getUserKeys() {
            return Collections.unmodifiableList(userKeys);
        }

        @Nonnull
        @Override
        public Iterator<Optional<AtlasUser>> iterator() {
            final Iterator<AtlasUserReference> refs = references.iterator();
            // Lazy: each next() triggers exactly one read, so iterating costs one lookup per user.
            return new Iterator<Optional<AtlasUser>>() {
                @Override
                public boolean hasNext() {
                    return refs.hasNext();
                }

                @Override
                public Optional<AtlasUser> next() {
                    return read(refs.next());
                }
            };
        }

        private Optional<AtlasUser> read(@Nonnull AtlasUserReference reference) {
            return readFirstUniqueUser(reference).getResultingUser();
        }
    }

    /* ************************** Crowd attributes ************************** */

    @Override
    public void updateCrowdAttributes(long applicationId, @Nonnull String username,
                                      @Nonnull Map<String, Set<String>> attributes) throws AtlasUserOperationFailedException {
        // The applicationId is used as the directory selector of the lookup, for example -1 for
        // the first directory holding the user.
        writeAttributes(locate(applicationId, username), attributes);
    }

    @Override
    public void updateCrowdAttributes(@Nonnull String username, @Nonnull Map<String, Set<String>> attributes)
            throws AtlasUserOperationFailedException {
        writeAttributes(locate(-1L, username), attributes);
    }

    /**
     * Sets keyOfCrowdAttribute to valToSearchFor and attributeNameToInsert to attributeValueToInsert;
     * a null value removes the attribute.
     */
    @Override
    public void updateCrowdAttributes(long applicationId, @Nonnull String username, @Nonnull String keyOfCrowdAttribute,
                                      @Nullable String valToSearchFor, @Nonnull String attributeNameToInsert,
                                      @Nullable String attributeValueToInsert) throws AtlasUserOperationFailedException {
        // If both attribute names are equal, the second put replaces the first, so only
        // attributeValueToInsert is written.
        final Map<String, Set<String>> attributes = new java.util.LinkedHashMap<>();
        attributes.put(keyOfCrowdAttribute, valuesOf(valToSearchFor));
        attributes.put(attributeNameToInsert, valuesOf(attributeValueToInsert));
        writeAttributes(locate(applicationId, username), attributes);
    }

    @Override
    public void updateCrowdAttributes(@Nonnull String username, @Nonnull String keyOfCrowdAttribute,
                                      @Nullable String valToSearchFor, @Nonnull String attributeNameToInsert,
                                      @Nullable String attributeValueToInsert) throws AtlasUserOperationFailedException {
        updateCrowdAttributes(-1L, username, keyOfCrowdAttribute, valToSearchFor, attributeNameToInsert, attributeValueToInsert);
    }

    @Override
    public void updateCrowdAttribute(long applicationId, @Nonnull String username, @Nonnull String attributeName,
                                     @Nullable String attributeValue) throws AtlasUserOperationFailedException {
        writeAttributes(locate(applicationId, username), Collections.singletonMap(attributeName, valuesOf(attributeValue)));
    }

    @Override
    public void updateCrowdAttribute(@Nonnull String username, @Nonnull String attributeName,
                                     @Nullable String attributeValue) throws AtlasUserOperationFailedException {
        updateCrowdAttribute(-1L, username, attributeName, attributeValue);
    }

    private static Set<String> valuesOf(@Nullable String value) {
        // Null becomes an empty set, which writeAttributes reads as "remove the attribute".
        return value == null ? Collections.emptySet() : Collections.singleton(value);
    }

    /**
     * Finds the Crowd user these attribute calls mean. The plugin passes user keys here, so the value
     * is tried as a user key first and then as a user name.
     */
    @Nonnull
    private UserWithAttributes locate(long directoryId, @Nonnull String usernameOrKey) throws AtlasUserOperationFailedException {
        try {
            try {
                // The value is tried as a key first. Only UserNotFoundException falls back to a
                // name lookup, and resolveKey already turns unparsable keys into that exception;
                // other failures, such as not unique, are not retried by name.
                return findCrowdUser(AtlasUserReference.create("ATTR_USER_KEY", usernameOrKey, directoryId));
            } catch (UserNotFoundException e) {
                return findByName(usernameOrKey, directoryId);
            }
        } catch (UserNotFoundException | DirectoryNotFoundException | AttributeNotSearchableException
                 | AtlasUserNotUniqueException | OperationFailedException e) {
            // Every lookup failure becomes one AtlasUserOperationFailedException that keeps the
            // cause.
            throw new AtlasUserOperationFailedException("Could not find user " + usernameOrKey + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stores the attributes with values and removes those without.
     */
    private void writeAttributes(@Nonnull UserWithAttributes user, @Nonnull Map<String, Set<String>> attributes)
            throws AtlasUserOperationFailedException {
        try {
            final Map<String, Set<String>> toStore = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Set<String>> entry : attributes.entrySet()) {
                // Removals are made one by one as they come up, and only for attributes the user
                // holds. Stores are gathered and sent in a single call at the end.
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    if (user.getValues(entry.getKey()) != null) {
                        directoryManager.removeUserAttributes(user.getDirectoryId(), user.getName(), entry.getKey());
                    }
                } else {
                    // Copies the values into an ordered set, so the map sent to Crowd does not
                    // share the caller's sets.
                    toStore.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
                }
            }
            if (!toStore.isEmpty()) {
                directoryManager.storeUserAttributes(user.getDirectoryId(), user.getName(), toStore);
            }
        } catch (DirectoryPermissionException | DirectoryNotFoundException | UserNotFoundException
                 | OperationFailedException e) {
            throw new AtlasUserOperationFailedException("Writing attributes of " + user.getName() + " failed: " + e.getMessage(), e);
        }
    }

    /* ************************** keys, applications and licences ************************** */

    @Override
    public Collection<String> getKeys() {
        // A sorted union of the computed keys and the application adapter's keys; Crowd attribute
        // names are not listed.
        final Set<String> keys = new TreeSet<>(SPECIAL_ATTRIBUTES);
        keys.addAll(applicationAttributeAdapter.getKeys());
        return keys;
    }

    @Override
    public Set<String> getAvailableApplicationKeys() {
        return applicationAccessAdapter.getAvailableApplicationKeys();
    }

    @Override
    public Set<String> getGroupsForApplicationAccess(String applicationKey) {
        return applicationAccessAdapter.getGroupsGivingAccess(applicationKey);
    }

    @Override
    public int getAvailableConfluenceUserLicenses() {
        return availableLicenses(HostProduct.CONFLUENCE, "conf");
    }

    @Override
    public int getAvailableBitbucketUserLicenses() {
        return availableLicenses(HostProduct.BITBUCKET, "stash");
    }

    @Override
    public int getAvailableJiraCoreUserLicenses() {
        return availableLicenses(HostProduct.JIRA, "jira-core");
    }

    @Override
    public int getAvailableJiraSoftwareUserLicenses() {
        return availableLicenses(HostProduct.JIRA, "jira-software");
    }

    @Override
    public int getAvailableJSMUserLicenses() {
        return availableLicenses(HostProduct.JIRA, "jira-servicedesk");
    }

    /**
     * The seats left for the application: -1 when the licence has no user limit, 0 on another host
     * product or when the licence cannot be read.
     */
    private int availableLicenses(@Nonnull HostProduct product, @Nonnull String applicationKey) {
        // Seats are counted only on the matching host product; on any other product the answer is
        // 0.
        if (hostProductProvider.getHostProduct() != product) {
            return 0;
        }
        try {
            final int limit = licenseLimits.getUserLimit(applicationKey);
            // A limit of Integer.MAX_VALUE, or one below zero, is read as no user limit. A
            // negative count of available seats is reported as -1 as well.
            if (limit == Integer.MAX_VALUE || limit < 0) {
                return -1;
            }
            final int available = licenseLimits.getAvailableLicenses(applicationKey);
            return available < 0 ? -1 : available;
        } catch (RuntimeException e) {
            // E.g. no product licence installed: no seat can be counted on.
            logger.warn("Could not read the licence seats of {}: {}", applicationKey, e.getMessage());
            return 0;
        }
    }
}
