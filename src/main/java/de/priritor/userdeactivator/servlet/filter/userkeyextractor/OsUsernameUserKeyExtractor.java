/*
 * Resolves the user key of the user named by the os_username request parameter, looking the name
 * up through the user manager.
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

public class OsUsernameUserKeyExtractor
        implements BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey> {
    private static final String ATTRIBUTE_NAME = "os_username";
    private final UserManager userManager;

    public OsUsernameUserKeyExtractor(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public UserKey apply(AtomicReference<HttpServletRequest> reqRef, AtomicBoolean redirectNeededFlag) {
        // A missing parameter or an unknown user yields null. The shared flag and the request
        // reference stay untouched.
        return Optional
                .ofNullable(reqRef.get().getParameter(ATTRIBUTE_NAME))
                .map(userManager::getUserProfile)
                .map(UserProfile::getUserKey)
                .orElse(null);
    }
}
