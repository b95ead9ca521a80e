package de.priritor.userdeactivator.email.objects;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.userdeactivator.email.AutoDeactivateEmailHandler;

import java.net.URI;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One user line of the auto-deactivation report email. The values are taken from the SAL user
 * profile when there is one, else from the atlas user; the getters are what the report template
 * reads.
 */
public abstract class ProcessedUser {
    /** Shown as last activity when none is known. */
    public static final String NO_ACTIVITY_KNOWN = "no activity recorded";

    private final String userName;
    private final String userKey;
    private final String displayName;
    private final String email;
    private final long lastActivityTimestamp;
    private final String profileUri;

    protected ProcessedUser(UserProfile userProfile, Optional<AtlasUser> atlasUser, AtomicLong lastActivityTs,
                            ApplicationProperties applicationProperties) {
        // Each value is the profile's if non-empty, else the atlas user's attribute if non-empty,
        // else the fallback. For example, an empty profile username and ATTR_NAME "user1" give
        // "user1".
        this.userName = pick(userProfile == null ? null : userProfile.getUsername(), atlasUser, "ATTR_NAME",
                AutoDeactivateEmailHandler.COULD_NOT_RETRIEVE_USERNAME);
        // A missing user key falls back to "", not to a placeholder text.
        this.userKey = pick(userProfile == null || userProfile.getUserKey() == null ? null :
                userProfile.getUserKey().getStringValue(), atlasUser, "ATTR_USER_KEY", "");
        this.displayName = pick(userProfile == null ? null : userProfile.getFullName(), atlasUser, "ATTR_FULLNAME",
                AutoDeactivateEmailHandler.COULD_NOT_RETRIEVE_FULLNAME);
        this.email = pick(userProfile == null ? null : userProfile.getEmail(), atlasUser, "ATTR_EMAIL",
                AutoDeactivateEmailHandler.COULD_NOT_RETRIEVE_EMAIL);
        // Read once here; later updates to the AtomicLong do not change this entry. Null means no
        // known activity.
        this.lastActivityTimestamp = lastActivityTs == null ? 0L : lastActivityTs.get();

        // A relative profile URI is made absolute with the canonical base URL, as in the
        // reminder email.
        URI uri = userProfile == null ? null : userProfile.getProfilePageUri();
        // No profile or no URI gives "", which getProfileUri reports as unknown.
        if (uri == null) {
            this.profileUri = "";
        } else if (uri.getScheme() == null && applicationProperties != null) {
            this.profileUri = applicationProperties.getBaseUrl(UrlMode.CANONICAL) + uri;
        } else {
            this.profileUri = uri.toString();
        }
    }

    private static String pick(String fromProfile, Optional<AtlasUser> atlasUser, String attribute, String fallback) {
        if (fromProfile != null && !fromProfile.isEmpty()) {
            return fromProfile;
        }
        // A null Optional and an empty one both yield the fallback.
        return atlasUser != null && atlasUser.isPresent()
                ? atlasUser.get().get(attribute).filter(value -> !value.isEmpty()).orElse(fallback)
                : fallback;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** Epoch milliseconds of the last known activity; 0 when none is known. */
    public long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    /** The last activity as "dd/MMM/yy HH:mm", or {@link #NO_ACTIVITY_KNOWN}. */
    public String getLastActivity() {
        // Zero and negative timestamps both show NO_ACTIVITY_KNOWN.
        return lastActivityTimestamp > 0L
                ? AutoDeactivateEmailHandler.formatAsSmallDateTime(new Date(lastActivityTimestamp))
                : NO_ACTIVITY_KNOWN;
    }

    /** Absolute link to the user's profile page, or "" when it is not known. */
    public String getProfileUri() {
        return profileUri;
    }
}
