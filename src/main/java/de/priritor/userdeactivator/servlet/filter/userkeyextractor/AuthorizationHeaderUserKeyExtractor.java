/*
 * Reads a Basic Authorization header from the request in the reference, base64-decodes the
 * credentials and resolves the text before the first colon to a user key through the user manager.
 * Each failed check returns null at once. The shared flag is set to true only when a user is
 * found, and the request reference is read but never replaced.
 */
package de.priritor.userdeactivator.servlet.filter.userkeyextractor;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationHeaderUserKeyExtractor
        implements BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey> {
    private static final Logger log = LoggerFactory.getLogger(AuthorizationHeaderUserKeyExtractor.class);
    private static final String AUTHORIZATION_TYPE = "basic";
    private final UserManager userManager;

    public AuthorizationHeaderUserKeyExtractor(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public UserKey apply(AtomicReference<HttpServletRequest> reqRef, AtomicBoolean redirectNeededFlag) {
        String headerValue = reqRef.get().getHeader("Authorization");
        // A header without a space cannot hold both a scheme and a credential, so it is rejected
        // before splitting.
        if (headerValue == null || !headerValue.contains(" ")) {
            return null;
        }

        String[] headerParts = headerValue.split(" ");
        // The scheme comparison ignores case, so "Basic" and "BASIC" both pass. A header of "Basic
        // " splits to the single part ["Basic"] and returns null.
        if (headerParts.length < 2 || !AUTHORIZATION_TYPE.equalsIgnoreCase(headerParts[0])) {
            return null;
        }

        String decodedValue;

        try {
            // A malformed base64 value makes the decoder throw IllegalArgumentException, which is
            // caught below as a RuntimeException. The bytes become text with the platform default
            // charset.
            decodedValue = new String(Base64.getDecoder().decode(headerParts[1]));
        } catch (RuntimeException e) {
            log.debug("Problem while processing authorization header", e);

            return null;
        }

        if (!decodedValue.contains(":")) {
            return null;
        }

        String[] userAndPasswordArray = decodedValue.split(":");

        // split drops trailing empty strings, so "alice:" yields one element and is rejected.
        // "alice:a:b" passes, with "alice" used as the name.
        if (userAndPasswordArray.length < 2) {
            return null;
        }

        // Only the user name is used here; the password is not checked
        UserKey result = Optional
                .ofNullable(userManager.getUserProfile(userAndPasswordArray[0]))
                .map(UserProfile::getUserKey)
                .orElse(null);

        if (result != null) {
            redirectNeededFlag.set(true);
        }

        return result;
    }
}
