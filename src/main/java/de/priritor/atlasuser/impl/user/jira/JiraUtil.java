package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Finds the Jira user that actions needing administrator rights are performed as.
 */
@JiraComponent
public class JiraUtil {

    private static final Logger logger = LoggerFactory.getLogger(JiraUtil.class);

    private final UserUtil userUtil;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Autowired
    public JiraUtil(@JiraImport UserUtil userUtil, @JiraImport JiraAuthenticationContext jiraAuthenticationContext) {
        this.userUtil = userUtil;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /**
     * Picks a system administrator: the one named "admin" if there is one, otherwise the first by
     * name, ignoring case.
     *
     * @return A system administrator, or empty if Jira has none.
     */
    @Nonnull
    public Optional<ApplicationUser> findSystemAdmin() {
        final Collection<ApplicationUser> sysAdmins = userUtil.getJiraSystemAdministrators();
        // The match ignores case, so "Admin" is also picked.
        final Optional<ApplicationUser> admin = sysAdmins.stream()
                .filter(user -> "admin".equalsIgnoreCase(user.getUsername()))
                .findFirst();
        if (admin.isPresent()) {
            return admin;
        }
        // Ordered by username ignoring case: "Bob" and "alice" give "alice". No administrators
        // give empty.
        return sysAdmins.stream()
                .min(Comparator.comparing(ApplicationUser::getUsername, String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * @param systemAdminOnly If true, always a system administrator; otherwise the user logged in on
     *                        this thread when there is one, else a system administrator.
     * @return The user to act as, or null if there is none.
     */
    @Nullable
    public ApplicationUser findExecutionUser(boolean systemAdminOnly) {
        // With systemAdminOnly the logged-in user is never used, even if present.
        if (!systemAdminOnly) {
            final ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
            if (loggedInUser != null) {
                return loggedInUser;
            }
        }
        // Null here means Jira has no system administrator at all.
        final ApplicationUser sysAdmin = findSystemAdmin().orElse(null);
        if (sysAdmin == null) {
            logger.debug("No system administrator found to act as");
        }
        return sysAdmin;
    }
}
