/*
 * Per-product facts the rest of the code asks for: whether the instance is in read-only mode,
 * which product hosts it, and which user a request's remember-me cookie belongs to.
 */
package de.priritor.userdeactivator.platform;

import com.atlassian.sal.api.user.UserKey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface PlatformSpecifics {
    boolean isReadOnlyMode();

    HostProduct getHostProduct();

    /**
     * Implementations return null when no user can be resolved from the cookie.
     */
    UserKey getUserKeyFromRememberMeCookie(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);
}
