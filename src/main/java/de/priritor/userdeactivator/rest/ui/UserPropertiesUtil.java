/*
 * Builds the property maps that REST resources return for one user, and placeholder maps for users
 * whose cached entry was deleted or renamed. collectProperties reads attributes from an AtlasUser
 * and looks up more data through ComponentProvider: the directory, cached last activity, licensed
 * products and the user profile. It first applies the last-activity period filter and returns an
 * empty Optional when the user is skipped. Each placeholder map is a copy of one precomputed base
 * map with a fresh key, which isDummyUserKey later recognises. Both kinds of map use the same key
 * constants.
 */
package de.priritor.userdeactivator.rest.ui;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.util.SearchFilterBuilderUtil;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.time.Period;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Helpful constants and methods for collection/setting of user properties, esp. used for REST resources.
 */
public class UserPropertiesUtil {
    /**
     * Dummy keys are built as prefix + random UUID + suffix, and isDummyUserKey checks for exactly
     * this shape, so both methods must keep using these two constants.
     */
    private static final String DUMMY_USER_KEY_PREFIX = "dummy-user-";
    private static final String DUMMY_USER_KEY_SUFFIX = "-key";
    /**
     * Key names of the result maps; real and dummy maps share them, and only the dummy map sets
     * the "dummy" key.
     */
    private static final String RESULT_ATTRIBUTE_NAME_USER_KEY = "userKey";
    private static final String RESULT_ATTRIBUTE_NAME_USER_UNIQUE_ID_FOR_RECONFIGURE_EXPRESSION = "userUniqueId";
    private static final String RESULT_ATTRIBUTE_NAME_DIRECTORY_ID = "directoryId";
    private static final String RESULT_ATTRIBUTE_NAME_DIRECTORY_NAME = "directoryName";
    private static final String RESULT_ATTRIBUTE_NAME_DIRECTORY_WRITABLE = "directoryWritable";
    private static final String RESULT_ATTRIBUTE_NAME_USERNAME = "username";
    private static final String RESULT_ATTRIBUTE_NAME_GROUPS = "groups";
    private static final String RESULT_ATTRIBUTE_NAME_FULL_NAME = "fullName";
    private static final String RESULT_ATTRIBUTE_NAME_LAST_ACTIVITY = "lastActivity";
    private static final String RESULT_ATTRIBUTE_NAME_LAST_LOGIN = "lastLogin";
    private static final String RESULT_ATTRIBUTE_NAME_EMAIL = "email";
    private static final String RESULT_ATTRIBUTE_NAME_LOGIN_COUNT = "loginCount";
    private static final String RESULT_ATTRIBUTE_NAME_AVATAR_URL = "avatarUrl";
    private static final String RESULT_ATTRIBUTE_NAME_ACTIVE = "active";
    private static final String RESULT_ATTRIBUTE_NAME_APPLICATIONS = "products";
    private static final String RESULT_ATTRIBUTE_NAME_FAILED_LOGIN_ATTEMPTS = "failedLoginAttempts";
    private static final String RESULT_ATTRIBUTE_NAME_DESTRUCTIVE_OPERATION_ALLOWED = "destructiveOperationAllowed";
    private static final String RESULT_ATTRIBUTE_NAME_CAN_VIEW_PROFILE = "canViewProfile";
    private static final String RESULT_ATTRIBUTE_NAME_IS_DUMMY = "dummy";

    /**
     * Placeholder for any value that could not be read, in real maps and throughout the dummy base
     * map.
     */
    private static final String MESSAGE_NOT_OBTAINABLE = "n/a";
    /**
     * Stored as the dummy user's username, so this HTML text appears where a real map carries the
     * name.
     */
    private static final String MESSAGE_USER_MODIFIED = "Cached user has either been deleted or renamed.<br/>" +
        "Please temporarily disable the result cache<br/>for these changes to be reflected immediately.";

    private UserPropertiesUtil() {
    }

    /**
     * Private helper constant, because computing the same map structure with same key / values on each invocation as
     * done in {@link #collectPropertiesForNewDummyUser()} would be unnecessary.
     */
    private static final Map<String, Object> BASE_DUMMY_USER_PROPERTIES = prepareBasePropertiesForDummyUser();

    /**
     * Returns the property map for one user, or empty when the user has no ATTR_USER_KEY attribute
     * or fails the last-activity period check. The map is a TreeMap, so its keys are kept in
     * alphabetical order.
     */
    @SuppressWarnings({"unchecked"})
    public static Optional<Map<String, Object>> collectProperties(AtlasUser user,
                                                                  ComponentProvider cp,
                                                                  Period lastActivityPeriod,
                                                                  @Nullable SortedSet<Long> loginAttemptTimestamps,
                                                                  boolean filterTimeSinceLastActivityByLogin) {
        // Users without a user key are skipped.
        UserKey userKey = null;
        Optional<String> optionalStringUserKey = user.get("ATTR_USER_KEY");
        if (optionalStringUserKey.isPresent()) {
            userKey = new UserKey(optionalStringUserKey.get());
        }

        if (userKey == null) {
            return Optional.empty();
        }

        // Read the last login attribute.
        Optional<String> optionalLastLoginMillis = Optional.empty();
        // Only Jira's last login is read before the period check, because only there can it drive
        // the filter; the Confluence and Bitbucket values are read afterwards and are only
        // displayed.
        if (cp.mp.atlasCompatApiFactory.isJiraPlatform()) {
            optionalLastLoginMillis = user.get("login.lastLoginMillis");
        }


        OptionalLong lastActivityOptional, lastActivityOptionalForFilterByTimeSinceLastActivityByLogin = OptionalLong.empty();
        // For the Jira platform, the last activity/last login is not just a thing that gets displayed in the config window, it is also used
        // for the "timeSinceLastActivity" search filter. But we want to allow filtering by "time since last login" instead of "time since last activity" if
        // the checkbox was checked, so as to be able to more easily check if someone hasn't logged in for a long time.
        if (cp.mp.atlasCompatApiFactory.isJiraPlatform() && filterTimeSinceLastActivityByLogin) {
            // Filtering by login: the parsed login millis go to the period check, while the cached
            // activity is held aside and restored below for display. Example: login at T1 and
            // activity at T2 means the filter uses T1 and lastActivity shows T2.
            lastActivityOptional = convertLastLoginMillisOptionalStringToOptionalLong(optionalLastLoginMillis);
            lastActivityOptionalForFilterByTimeSinceLastActivityByLogin =
                cp.ip.lastActivityCache.getLastActivity(userKey);
        } else {
            lastActivityOptional = cp.ip.lastActivityCache.getLastActivity(userKey);
        }

        // A false result drops the user before any directory, license or profile lookups are made.
        if (!SearchFilterBuilderUtil.validateLastActivityPeriodAgainstTimestamp(cp.mp,
                                                                                lastActivityPeriod,
                                                                                lastActivityOptional,
                                                                                user)) {
            return Optional.empty();
        }
        // These replace the still-empty optional; on a platform that is neither Jira, Confluence
        // nor Bitbucket, lastLogin ends up as n/a.
        if (cp.mp.atlasCompatApiFactory.isConfluencePlatform()) {
            optionalLastLoginMillis = user.get("ATTR_CONFLUENCE_LAST_AUTHENTICATED");
        }
        if (cp.mp.atlasCompatApiFactory.isBitbucketPlatform()) {
            optionalLastLoginMillis = user.get("ATTR_BITBUCKET_LAST_AUTHENTICATED");
        }

        Map<String, Object> properties = new TreeMap<>();
        long directoryId = user.getReference().getDirectoryId();
        // Expects a directory to exist for the user's directory id, because its name and writable
        // flag are read from it without a check.
        AtlasUserDirectory directory = cp.mp.directoryAdapter.get(directoryId);
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_ID, directoryId);
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_NAME,
                       directory.getName());
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_WRITABLE,
                       directory.isWritable());
        // Without ATTR_ID, a random 20-letter id is used, so such a user gets a different id on
        // each call. Dashes and colons are then removed, e.g. "ab-12:cd" becomes "ab12cd".
        String uniqueUserId = user.get("ATTR_ID").orElse(RandomStringUtils.randomAlphabetic(20));
        properties.put(RESULT_ATTRIBUTE_NAME_USER_UNIQUE_ID_FOR_RECONFIGURE_EXPRESSION,
                       uniqueUserId.replace("-", "").replace(":", ""));
        properties.put(RESULT_ATTRIBUTE_NAME_USER_KEY,
                       userKey.getStringValue());
        properties.put(RESULT_ATTRIBUTE_NAME_USERNAME,
                       user.getName());
        properties.put(RESULT_ATTRIBUTE_NAME_ACTIVE,
                       user.isActive());
        properties.put(RESULT_ATTRIBUTE_NAME_GROUPS,
                       user.getAttributeValues("ATTR_GROUPS"));
        properties.put(RESULT_ATTRIBUTE_NAME_EMAIL,
                       user.get("ATTR_EMAIL").orElse(MESSAGE_NOT_OBTAINABLE));
        properties.put(RESULT_ATTRIBUTE_NAME_FULL_NAME,
                       user.get("ATTR_FULLNAME").orElse(MESSAGE_NOT_OBTAINABLE));

        // Swap back: when filtering by login, the value shown as last activity is still the cached
        // activity, not the login time used for the check.
        if (cp.mp.atlasCompatApiFactory.isJiraPlatform() && filterTimeSinceLastActivityByLogin) {
            lastActivityOptional = lastActivityOptionalForFilterByTimeSinceLastActivityByLogin;
        }

        // Stored as a decimal string, e.g. 1700000000000 becomes "1700000000000", so it has the
        // same type as the n/a fallback.
        properties.put(RESULT_ATTRIBUTE_NAME_LAST_ACTIVITY,
                       lastActivityOptional.isPresent() ?
                       Long.toString(lastActivityOptional.getAsLong()) :
                       MESSAGE_NOT_OBTAINABLE);

        properties.put(RESULT_ATTRIBUTE_NAME_LAST_LOGIN,
                       optionalLastLoginMillis.orElse(MESSAGE_NOT_OBTAINABLE));
        properties.put(RESULT_ATTRIBUTE_NAME_LOGIN_COUNT,
                       user.get("login.count").orElse(MESSAGE_NOT_OBTAINABLE));
        // The lambda below needs an effectively final variable, and userKey is assigned more than
        // once, so it is copied here.
        UserKey finalUserKey = userKey;
        // Keeps each licensed product key for which the authorization checker accepts this user's
        // key; the list is empty when none does.
        properties.put(RESULT_ATTRIBUTE_NAME_APPLICATIONS,
                       cp.sp.licenseHandler.getProductKeys()
                                           .stream()
                                           .filter(productKey -> cp.ip.appAuthorizationChecker.isUserAuthorized(
                                               finalUserKey.getStringValue(),
                                               productKey))
                                           .collect(Collectors.toList()));
        final UserProfile userProfile = cp.sp.userManager.getUserProfile(userKey);
        if (userProfile != null) {
            // Requests a 32x32 picture; avatarUrl is left out when there is no profile or no URI.
            final URI profilePictureUri = userProfile.getProfilePictureUri(32, 32);
            if (profilePictureUri != null) {
                properties.put(RESULT_ATTRIBUTE_NAME_AVATAR_URL, profilePictureUri);
            }
        }
        // A null or empty set leaves the key out entirely, so the key is present only when failed
        // attempts exist.
        if (loginAttemptTimestamps != null && !loginAttemptTimestamps.isEmpty()) {
            properties.put(RESULT_ATTRIBUTE_NAME_FAILED_LOGIN_ATTEMPTS, loginAttemptTimestamps);
        }
        // Inverts shouldOmit: destructive operations are allowed unless the checker says this user
        // is to be omitted.
        properties.put(RESULT_ATTRIBUTE_NAME_DESTRUCTIVE_OPERATION_ALLOWED,
                       !cp.ip.destructiveOperationChecker.shouldOmit(user, false));
        // On Bitbucket, the profile can only be viewed for active users.
        properties.put(RESULT_ATTRIBUTE_NAME_CAN_VIEW_PROFILE,
                       user.isActive() || !cp.mp.atlasCompatApiFactory.isBitbucketPlatform());
        return Optional.of(properties);
    }

    /**
     * Parses a last-login string into millis. A missing value, text that is not a whole number
     * such as "12.5", or a number beyond the long range gives an empty result instead of an
     * exception. Example: "1700000000000" gives OptionalLong.of(1700000000000).
     */
    private static OptionalLong convertLastLoginMillisOptionalStringToOptionalLong(Optional<String> optionalLastLoginMillis) {
        if (optionalLastLoginMillis.isPresent()) {
            String lastLoginMillisAsString = optionalLastLoginMillis.orElse("0");
            long lastLoginMillisAsLong;
            try {
                lastLoginMillisAsLong = Long.parseLong(lastLoginMillisAsString);
            } catch (NumberFormatException e) {
                return OptionalLong.empty();
            }
            return OptionalLong.of(lastLoginMillisAsLong);
        } else {
            return OptionalLong.empty();
        }
    }

    /**
     * Copies the shared base map into a new TreeMap, so the constant is never changed, and adds a
     * new key of the form dummy-user-<uuid>-key. Each call gets a different key, and the result is
     * never empty.
     */
    public static Optional<Map<String, Object>> collectPropertiesForNewDummyUser() {
        Map<String, Object> properties = new TreeMap<>(BASE_DUMMY_USER_PROPERTIES);
        properties.put(RESULT_ATTRIBUTE_NAME_USER_KEY, new UserKey(DUMMY_USER_KEY_PREFIX
                                                                   + UUID.randomUUID() + DUMMY_USER_KEY_SUFFIX).getStringValue());
        return Optional.of(properties);
    }

    /**
     * Fills the 14 fixed entries of every dummy map with n/a or empty collections. Writable,
     * destructive-operation and profile-view flags are false; active and dummy are true, and real
     * maps never carry the dummy key.
     */
    private static Map<String, Object> prepareBasePropertiesForDummyUser() {
        Map<String, Object> properties = new HashMap<>(14);
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_ID,
                       0);
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_NAME,
                       MESSAGE_NOT_OBTAINABLE);
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_WRITABLE,
                       false);
        properties.put(RESULT_ATTRIBUTE_NAME_USERNAME,
                       MESSAGE_USER_MODIFIED);
        properties.put(RESULT_ATTRIBUTE_NAME_ACTIVE,
                       true);
        properties.put(RESULT_ATTRIBUTE_NAME_GROUPS,
                       Collections.emptySet());
        properties.put(RESULT_ATTRIBUTE_NAME_EMAIL,
                       MESSAGE_NOT_OBTAINABLE);
        properties.put(RESULT_ATTRIBUTE_NAME_FULL_NAME,
                       MESSAGE_NOT_OBTAINABLE);
        properties.put(RESULT_ATTRIBUTE_NAME_LOGIN_COUNT,
                       MESSAGE_NOT_OBTAINABLE);
        properties.put(RESULT_ATTRIBUTE_NAME_LAST_ACTIVITY,
                       MESSAGE_NOT_OBTAINABLE);
        properties.put(RESULT_ATTRIBUTE_NAME_APPLICATIONS,
                       Collections.emptyList());
        properties.put(RESULT_ATTRIBUTE_NAME_DESTRUCTIVE_OPERATION_ALLOWED,
                       false);
        properties.put(RESULT_ATTRIBUTE_NAME_CAN_VIEW_PROFILE,
                       false);
        properties.put(RESULT_ATTRIBUTE_NAME_IS_DUMMY,
                       true);
        return properties;
    }

    /**
     * Recognises keys made by collectPropertiesForNewDummyUser: the prefix, the suffix and a
     * parseable UUID between them are required. Example:
     * "dummy-user-123e4567-e89b-12d3-a456-426614174000-key" gives true, while "dummy-user-abc-key"
     * gives false. The argument must not be null.
     */
    public static boolean isDummyUserKey(String userKey) {
        if (userKey.startsWith(DUMMY_USER_KEY_PREFIX) && userKey.endsWith(DUMMY_USER_KEY_SUFFIX)) {
            try {
                // replace removes every occurrence of each marker, not only at the ends; a UUID
                // string contains neither marker, so a generated key leaves exactly its UUID.
                String uuidPart = userKey
                    .replace(DUMMY_USER_KEY_PREFIX, "")
                    .replace(DUMMY_USER_KEY_SUFFIX, "");
                UUID.fromString(uuidPart);
                return true;
            } catch (IllegalArgumentException ignore) {
                return false;
            }
        } else {
            return false;
        }
    }
}
