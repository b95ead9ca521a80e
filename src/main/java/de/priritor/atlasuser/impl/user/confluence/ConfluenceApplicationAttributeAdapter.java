/*
 * Maps Confluence user data onto the AtlasUser attribute model: profile user details appear as
 * "CONFLUENCE.UD.<key>" and content properties of the user's personal information as
 * "CONFLUENCE.CP.<key>". Reading fills an AtlasUserBuilder from the user key, the user details,
 * the requested content properties and the last successful login, then hands the builder to the
 * Communardo profile and profile picture adapters. Updating walks the AtlasUser's attributes with
 * the same prefixes, deletes a property when its value set is empty and otherwise writes the first
 * value, trimmed to MAX_SIZE, marking the shared result builder UPDATED unless it already says
 * ADDED. When a simulated builder is passed, every change is recorded into it instead of being
 * written to Confluence.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceApplicationAttributeAdapter
        implements ApplicationAttributeAdapter, HostProductProvider {

    private static final Logger logger =
            LoggerFactory.getLogger(ConfluenceApplicationAttributeAdapter.class);

    private final UserDetailsManager userDetailsManager;
    /**
     * Appended after "CONFLUENCE." to form the attribute prefix for profile user details.
     */
    private static final String PREFIX_USER_DETAILS = "UD.";
    /**
     * Appended after "CONFLUENCE." to form the attribute prefix for content properties on the
     * user's personal information.
     */
    private static final String PREFIX_CONTENT_PROPERTY = "CP.";

    /**
     * A user carrying this attribute is rejected by prepareForCreate.
     */
    public static final String ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION =
            "CONFLUENCE.createWithThisKey";

    /**
     * The maximal length of a stored property value. Longer values are trimmed to this length.
     */
    private static final int MAX_SIZE = 254;

    private final UserAccessor userAccessor;
    /**
     * Computed once in the constructor, so profile keys are fixed for the life of this component.
     */
    private final Collection<String> userDetailsKeys;
    /**
     * The same keys as userDetailsKeys with the "CONFLUENCE.UD." prefix, in the same order;
     * content property keys are not included.
     */
    private final List<String> qualifiedKeys;
    private final ContentPropertyManager contentPropertyManager;
    private final PersonalInformationManager personalInformationManager;
    private final LoginManager loginManager;
    private final CommunardoUserProfileAdapter communardoUserProfileAdapter;
    private final ConfluenceIndexer confluenceIndexer;
    private final ConfluenceProfilePictureAdapter confluenceProfilePictureAdapter;

    private final CrowdService crowdService;

    @Autowired
    public ConfluenceApplicationAttributeAdapter(
            @ConfluenceImport final UserDetailsManager userDetailsManager,
            @ConfluenceImport final UserAccessor userAccessor,
            @ConfluenceImport final ContentPropertyManager contentPropertyManager,
            @ConfluenceImport final PersonalInformationManager personalInformationManager,
            @ConfluenceImport final LoginManager loginManager,
            @ConfluenceImport final ConfluenceIndexer confluenceIndexer,
            @ConfluenceImport final CrowdService crowdService,
            final CommunardoUserProfileAdapter communardoUserProfileAdapter,
            final ConfluenceProfilePictureAdapter confluenceProfilePictureAdapter) {
        this.userDetailsManager = userDetailsManager;
        this.userAccessor = userAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.personalInformationManager = personalInformationManager;
        this.loginManager = loginManager;
        this.communardoUserProfileAdapter = communardoUserProfileAdapter;
        this.confluenceIndexer = confluenceIndexer;
        this.crowdService = crowdService;
        this.confluenceProfilePictureAdapter = confluenceProfilePictureAdapter;

        // Must run after userDetailsManager is assigned, because getUserDetailsKeys reads that
        // field.
        userDetailsKeys = getUserDetailsKeys();
        // A profile key such as "phone" becomes "CONFLUENCE.UD.phone".
        qualifiedKeys =
                userDetailsKeys
                        .stream()
                        .map(
                                key ->
                                        "CONFLUENCE."
                                                + PREFIX_USER_DETAILS
                                                + key)
                        .collect(Collectors.toList());
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.CONFLUENCE;
    }

    @Override
    public Collection<String> getKeys() {
        return qualifiedKeys;
    }

    @Override
    @Nullable
    public String getUserKeyForUsername(@Nonnull final String username) {
        // Returns null when Confluence has no user with that name.
        final ConfluenceUser confluenceUser = userAccessor.getUserByName(username);
        if (confluenceUser == null) {
            return null;
        }
        return confluenceUser.getKey().getStringValue();
    }

    @Override
    @Nullable
    public String getUsernameForKey(@Nonnull final String key) {
        final ConfluenceUser confluenceUser = userAccessor.getExistingUserByKey(new UserKey(key));
        if (confluenceUser == null) {
            return null;
        }
        return confluenceUser.getName();
    }

    @Nullable
    @Override
    public UserKeyProvider.UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull final String userKey) {
        // Resolves the Confluence user first, then looks up the Crowd user by the same name to
        // obtain its directory id; a miss at either step returns null.
        final ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
        if (user == null) {
            return null;
        }
        final User crowdUser = crowdService.getUser(user.getName());
        if (crowdUser == null) {
            return null;
        }
        return new UserKeyProvider.UsernameAndDirectory(crowdUser.getName(), crowdUser.getDirectoryId());
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(
            final com.atlassian.crowd.model.user.User crowdUser,
            final AtlasUserBuilder atlasUserBuilder,
            final Collection<String> knownKeys) {
        // The Crowd user's name must resolve to a Confluence user, since its key is read without a
        // null check.
        ConfluenceUser confluenceUser = userAccessor.getUserByName(crowdUser.getName());
        atlasUserBuilder.with(
                "ATTR_USER_KEY",
                confluenceUser
                        .getKey()
                        .getStringValue());
        // Only details with a stored value become attributes; an unset detail produces no
        // attribute at all.
        userDetailsKeys.forEach(
                key -> {
                    String value = userDetailsManager.getStringProperty(confluenceUser, key);
                    if (value != null) {
                        atlasUserBuilder.with(
                                "CONFLUENCE." + PREFIX_USER_DETAILS + key,
                                value);
                    }
                });
        // Only the content properties named among knownKeys are read.
        readContentProperties(confluenceUser, atlasUserBuilder, knownKeys);
        long lastAuthenticated = getLastAuthenticatedFromApplicationLevel(crowdUser);
        // Only a positive epoch-millisecond time is stored, written as a decimal string.
        if (lastAuthenticated > 0) {
            atlasUserBuilder.with(
                    "ATTR_CONFLUENCE_LAST_AUTHENTICATED", String.valueOf(lastAuthenticated));
        }
        // Both delegates receive the same builder and add their own attributes to it after the
        // Confluence ones.
        communardoUserProfileAdapter.readProfileAttributes(
                confluenceUser.getKey().getStringValue(), atlasUserBuilder);
        confluenceProfilePictureAdapter.readProfilePictureAttributes(
                confluenceUser.getKey().getStringValue(), atlasUserBuilder);
        return atlasUserBuilder;
    }

    @Override
    public long getLastAuthenticatedFromApplicationLevel(final com.atlassian.crowd.model.user.User crowdUser) {
        // Gives the epoch milliseconds of the last successful login, or NO_TIMESTAMP_AVAILABLE
        // when there is no login info or no successful login date.
        final LoginInfo loginInfo = loginManager.getLoginInfo(crowdUser.getName());
        if (loginInfo != null) {
            final Date lastSuccessfulLoginDate = loginInfo.getLastSuccessfulLoginDate();
            if (lastSuccessfulLoginDate != null) {
                return lastSuccessfulLoginDate.getTime();
            }
        }
        return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(
            final com.atlassian.crowd.model.user.User crowdUser,
            final AtlasUser atlasUser,
            final AtlasUserResultBuilder resultBuilder,
            @Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
        // As when reading, the name must resolve to a Confluence user because its key is used
        // directly.
        ConfluenceUser confluenceUser = userAccessor.getUserByName(crowdUser.getName());
        // All four steps share resultBuilder, so an UPDATED set by any step stands for the whole
        // user, and ADDED is kept throughout.
        updateUserDetails(atlasUser, confluenceUser, resultBuilder, simulatedResultingUserBuilder);
        updateContentProperties(
                atlasUser, confluenceUser, resultBuilder, simulatedResultingUserBuilder);
        communardoUserProfileAdapter.updateProfileAttributes(
                confluenceUser.getKey().getStringValue(),
                atlasUser,
                resultBuilder,
                simulatedResultingUserBuilder);
        confluenceProfilePictureAdapter.updateProfilePicture(
                atlasUser,
                confluenceUser.getKey().getStringValue(),
                resultBuilder,
                simulatedResultingUserBuilder);
        return resultBuilder;
    }

    /**
     * Any attribute with the "CONFLUENCE.UD." prefix is handled, whether or not it is among the
     * keys known at construction time.
     */
    private void updateUserDetails(
            final AtlasUser atlasUser,
            final ConfluenceUser confluenceUser,
            final AtlasUserResultBuilder resultBuilder,
            @Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
        // Set user details
        atlasUser
                .getAttributeKeys()
                .stream()
                .filter(
                        key ->
                                key.startsWith(
                                        "CONFLUENCE."
                                                + PREFIX_USER_DETAILS))
                .forEach(
                        key -> {
                            // "CONFLUENCE.UD.phone" becomes "phone", the name the user details
                            // manager stores it under.
                            String strippedKey =
                                    key.substring(
                                            ("CONFLUENCE."
                                                            + PREFIX_USER_DETAILS)
                                                    .length());
                            Set<String> values = atlasUser.getAttributeValues(key);
                            // An empty value set means the property is deleted; this does not
                            // change the result operation.
                            if (values.isEmpty()) {
                                // empty attribute - we are instructed to delete that key instead of
                                // setting it
                                if (simulatedResultingUserBuilder != null) {
                                    simulatedResultingUserBuilder.without(key);
                                } else {
                                    userDetailsManager.removeProperty(confluenceUser, strippedKey);
                                }
                                // Returning from the lambda only moves on to the next key.
                                return;
                            }
                            // With several values, which one is used depends on the set's
                            // iteration order.
                            String atlasUserValue = values.iterator().next();
                            if (values.size() > 1) {
                                logger.warn(
                                        "{} contains more than one value, using {}",
                                        key,
                                        atlasUserValue);
                            }
                            // A 300-character value is cut to its first 254 characters; a value of
                            // exactly 254 stays the same.
                            if (atlasUserValue.length() >= MAX_SIZE) {
                                atlasUserValue = atlasUserValue.substring(0, MAX_SIZE);
                                logger.warn("Trimmed value for {} to {}", key, atlasUserValue);
                            }
                            // Comparing the trimmed value to the stored one means rewriting an
                            // equal value is neither written nor counted as an update.
                            String currentValue =
                                    userDetailsManager.getStringProperty(confluenceUser, strippedKey);
                            // In simulation the comparison is still against the real stored value.
                            if (!Objects.equals(atlasUserValue, currentValue)) {
                                if (simulatedResultingUserBuilder != null) {
                                    simulatedResultingUserBuilder.with(key, atlasUserValue);
                                } else {
                                    userDetailsManager.setStringProperty(
                                            confluenceUser, strippedKey, atlasUserValue);
                                }
                                if (resultBuilder.getOperation()
                                        != AtlasUserResult.Operation.ADDED) {
                                    // do not overwrite ADDED with UPDATED
                                    resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                                }
                            }
                        });
    }

    /**
     * Reads only the content property keys named in knownKeys and adds each one with a stored
     * value under "CONFLUENCE.CP.<key>".
     */
    private void readContentProperties(
            final ConfluenceUser confluenceUser,
            final AtlasUserBuilder atlasUserBuilder,
            final Collection<String> knownKeys) {
        Collection<String> filteredKeys = filterContentPropertyKeys(knownKeys);
        // Returning early avoids looking up personal information when no content property was
        // asked for.
        if (filteredKeys.isEmpty()) {
            return;
        }
        UserKey userKey = confluenceUser.getKey();
        // Only read from existing personal information so reading does not create one
        if (!personalInformationManager.hasPersonalInformation(userKey)) {
            return;
        }
        // Reached only when personal information already exists, per the check above.
        PersonalInformation personalInformation =
                personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        for (String key : filteredKeys) {
            String value = contentPropertyManager.getStringProperty(personalInformation, key);
            if (value != null) {
                atlasUserBuilder.with(
                        "CONFLUENCE." + PREFIX_CONTENT_PROPERTY + key, value);
            }
        }
    }

    /**
     * Applies the "CONFLUENCE.CP." attributes to the user's personal information, following the
     * same delete, first-value, trim and compare rules as user details, and reindexes the personal
     * information once if a value was written.
     */
    private void updateContentProperties(
            final AtlasUser atlasUser,
            final ConfluenceUser confluenceUser,
            final AtlasUserResultBuilder resultBuilder,
            @Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
        // Set ContentProperties
        List<String> cupKeys =
                atlasUser
                        .getAttributeKeys()
                        .stream()
                        .filter(
                                key ->
                                        key.startsWith(
                                                "CONFLUENCE."
                                                        + PREFIX_CONTENT_PROPERTY))
                        .collect(Collectors.toList());
        // Without content property keys the personal information is not touched at all.
        if (cupKeys.isEmpty()) {
            debug(atlasUser, "No keys for ContentProperties");
            return;
        }
        PersonalInformation personalInformation =
                personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        // Set only when a value is written or simulated; removals leave it false.
        boolean propChanged = false;
        debug(atlasUser, "Content property keys: {}", String.join(",", cupKeys));
        for (String key : cupKeys) {
            String strippedKey =
                    key.substring(
                            ("CONFLUENCE." + PREFIX_CONTENT_PROPERTY)
                                    .length());
            Set<String> values = atlasUser.getAttributeValues(key);
            if (values.isEmpty()) {
                // empty attribute - we are instructed to delete that key instead of setting it
                debug(atlasUser, "Removing property {}", strippedKey);
                if (simulatedResultingUserBuilder == null) {
                    contentPropertyManager.removeProperty(personalInformation, strippedKey);
                } else {
                    simulatedResultingUserBuilder.without(key);
                }
                // Removals skip the operation update and the reindex flag.
                continue;
            }
            String atlasUserValue = values.iterator().next();
            if (values.size() > 1) {
                logger.warn(
                        "{}: {} contains more than one value, using {}",
                        atlasUser.getName(),
                        key,
                        atlasUserValue);
            }
            // Same limit as for user details: values of 254 characters or more are cut to 254.
            if (atlasUserValue.length() >= MAX_SIZE) {
                atlasUserValue = atlasUserValue.substring(0, MAX_SIZE);
                logger.warn("{} Trimmed value for {} to {}", atlasUser.getName(), key, atlasUserValue);
            }
            String currentValue =
                    contentPropertyManager.getStringProperty(personalInformation, strippedKey);
            debug(atlasUser, "Value for {} is '{}'", strippedKey, currentValue);
            if (!Objects.equals(atlasUserValue, currentValue)) {
                debug(
                        atlasUser,
                        "Updating value from '{}' to '{}' for key {}...",
                        currentValue,
                        atlasUserValue,
                        strippedKey);
                if (simulatedResultingUserBuilder == null) {
                    contentPropertyManager.setStringProperty(
                            personalInformation, strippedKey, atlasUserValue);
                } else {
                    simulatedResultingUserBuilder.with(key, atlasUserValue);
                }
                debug(
                        atlasUser,
                        "Updated value from {} to {} for key {}",
                        currentValue,
                        atlasUserValue,
                        strippedKey);
                // Keeps ADDED from an earlier step; any other operation becomes UPDATED.
                if (resultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
                    // do not overwrite ADDED with UPDATED
                    resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                }
                propChanged = true;
            } else {
                debug(atlasUser, "Value {} for key {} is not changed", currentValue, strippedKey);
            }
        }
        // Indexing happens at most once per call, after every property is processed, and never in
        // simulation.
        if (propChanged && (simulatedResultingUserBuilder == null)) {
            debug(atlasUser, "Properties updated, triggering index()");
            confluenceIndexer.index(personalInformation);
        }
    }

    /**
     * Passes the result builder through unchanged unless the user carries
     * ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION, in which case it records an OPERATION_FAILED error.
     */
    @Override
    public AtlasUserResultBuilder prepareForCreate(
            final AtlasUser atlasUser,
            final AtlasUserResultBuilder resultBuilder,
            final boolean simulate) {
        if (!atlasUser.containsKey(ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION)) {
            return resultBuilder;
        }
        resultBuilder
                .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
                .errorString(
                        "Key "
                                + ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION
                                + " is no longer supported.");
        return resultBuilder;
    }

    /**
     * Concatenates the profile keys of every profile group in group order; a key present in two
     * groups appears twice. The result is read-only.
     */
    private Collection<String> getUserDetailsKeys() {
        List<String> ret = new ArrayList<>();
        userDetailsManager
                .getProfileGroups()
                .forEach(group -> ret.addAll(userDetailsManager.getProfileKeys(group)));
        return Collections.unmodifiableCollection(ret);
    }

    @Override
    public boolean canSearchMembershipsForMultipleGroups() {
        return false;
    }

    /**
     * Filters a Collection of fully qualified keys to only content property keys which start with
     * "CONFLUENCE." followed by {@link #PREFIX_CONTENT_PROPERTY} and returns that Collection,
     * stripped of the keys' prefix.
     *
     * @param keys The Collection to filter
     * @return The filtered Collection, stripped of the host product prefix "CONFLUENCE." and the
     *     content property prefix, {@link #PREFIX_CONTENT_PROPERTY}
     */
    @Nonnull
    public static Collection<String> filterContentPropertyKeys(@Nullable final Collection<String> keys) {
        // Null and empty input both give an empty list.
        if (keys == null || keys.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> returnList = new ArrayList<String>();

        // "CONFLUENCE.CP.dept" yields "dept", while "CONFLUENCE.UD.phone" is dropped.
        for (String key : keys) {
            if (key.startsWith("CONFLUENCE." + PREFIX_CONTENT_PROPERTY)) {
                returnList.add(
                        key.substring(
                                ("CONFLUENCE." + PREFIX_CONTENT_PROPERTY)
                                        .length()));
            }
        }
        return returnList;
    }

    /**
     * Prefixes the message with the user's find-by attribute value as its first placeholder, so
     * debug(user, "Removing property {}", "dept") logs "<value>: Removing property dept". The
     * isDebugEnabled check skips building the argument array when debug logging is off.
     */
    private void debug(final AtlasUser atlasUser, final String message, final Object... data) {
        if (logger.isDebugEnabled()) {
            String logString = "{}: " + message;
            List<Object> al = new ArrayList<Object>();
            al.add(atlasUser.getReference().getFindByAttributeValue());
            al.addAll(Arrays.asList(data));
            logger.debug(logString, al.toArray());
        }
    }
}
