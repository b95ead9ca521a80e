/* Stand-in for the Jira host API: Jira's remember-me cookie service. */
package com.atlassian.jira.security.auth.rememberme;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface JiraRememberMeService {
    /** The name of the user a valid remember-me cookie of the request stands for, or null. */
    String getRememberMeCookieAuthenticatedUsername(HttpServletRequest request, HttpServletResponse response);
}
