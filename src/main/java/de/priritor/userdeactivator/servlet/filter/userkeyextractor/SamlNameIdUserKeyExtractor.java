/*
 * Resolves a user from a session attribute holding a user name: its string form goes to
 * UserManager and that profile's key is returned, or null when the attribute or user is absent.
 * The redirect flag is left untouched.
 */
package de.priritor.userdeactivator.servlet.filter.userkeyextractor;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

/**
 * Extracts a userKey directly from the session attribute ATTRIBUTE_NAME.
 */
public class SamlNameIdUserKeyExtractor implements BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey> {
    private static final String ATTRIBUTE_NAME = "samlNameID";

    private final UserManager userManager;

    public SamlNameIdUserKeyExtractor(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public UserKey apply(AtomicReference<HttpServletRequest> reqRef, AtomicBoolean redirectNeededFlag) {
        // getSession() without arguments creates a session when the request has none, so this
        // lookup can start a new, empty session.
        return Optional.ofNullable(reqRef.get().getSession().getAttribute(ATTRIBUTE_NAME))
                .map(Object::toString)
                .map(userManager::getUserProfile)
                .map(UserProfile::getUserKey)
                .orElse(null);

    }
}
