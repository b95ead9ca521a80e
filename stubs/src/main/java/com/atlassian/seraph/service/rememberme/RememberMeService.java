/* Stand-in for the host's authentication framework (Seraph): resolves a remember-me cookie to a user. */
package com.atlassian.seraph.service.rememberme;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface RememberMeService {
    /** The name of the user the request's remember-me cookie stands for, or null. */
    String getRememberMeCookieAuthenticatedUsername(HttpServletRequest request, HttpServletResponse response);
}
