/*
 * Jira version of PlatformSpecifics. It never reports read-only mode and names JIRA as the host
 * product. It resolves remember-me cookies through JiraRememberMeService and the SAL UserManager.
 */
package de.priritor.userdeactivator.platform;

import com.atlassian.jira.security.auth.rememberme.JiraRememberMeService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class PlatformJira implements PlatformSpecifics {
    private static final Logger logger = LoggerFactory.getLogger(PlatformJira.class);
    private final UserManager userManager;
    private final JiraRememberMeService jiraRememberMeService;

    @Autowired
    public PlatformJira(final UserManager userManager) {
        this.userManager = userManager;
        // The service is looked up once, at construction. getUserKeyFromRememberMeCookie returns
        // null whenever this field is null.
        jiraRememberMeService = ComponentLocator.getComponent(JiraRememberMeService.class);
    }

    @Override
    public boolean isReadOnlyMode() {
        return false;
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.JIRA;
    }

    @Override
    public UserKey getUserKeyFromRememberMeCookie(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
        if (jiraRememberMeService == null) {
            logger.debug("Could not initialize jiraRememberMeService");
            return null;
        }

        // The username read from the cookie is turned into a user key through that user's profile.
        // A null username gives null, and so does a username with no profile.
        final String userName = jiraRememberMeService.getRememberMeCookieAuthenticatedUsername(httpServletRequest, httpServletResponse);
        if (userName == null) {
            return null;
        }

        final UserProfile userProfile = userManager.getUserProfile(userName);
        if (userProfile != null) {
            return userProfile.getUserKey();
        }

        return null;
    }
}
