/*
 * Resolves the user key of the principal stored in the session under a fixed attribute name, by
 * looking up that principal's name through the user manager. Neither the shared flag nor the
 * request reference is changed.
 */
package de.priritor.userdeactivator.servlet.filter.userkeyextractor;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

public class DefaultAuthenticatorUserKeyExtractor
        implements BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey> {
    private static final String ATTRIBUTE_NAME = "seraph_defaultauthenticator_user";
    private final UserManager userManager;

    public DefaultAuthenticatorUserKeyExtractor(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public UserKey apply(AtomicReference<HttpServletRequest> reqRef, AtomicBoolean redirectNeededFlag) {
        // getSession() creates a session when the request has none, so such a request still
        // reaches the attribute lookup. Any empty step, from no attribute to an unknown user, ends
        // in null.
        return Optional
                .ofNullable((Principal) reqRef.get().getSession().getAttribute(ATTRIBUTE_NAME))
                .map(Principal::getName)
                .map(userManager::getUserProfile)
                .map(UserProfile::getUserKey)
                .orElse(null);
    }
}
