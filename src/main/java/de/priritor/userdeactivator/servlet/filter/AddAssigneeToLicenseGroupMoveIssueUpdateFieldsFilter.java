/*
 * Watches Jira POST requests that carry "assignee" and "id" form parameters and adds the named
 * assignee to a license access group. It does this only when the "jira-servicedesk" optimizer
 * configuration is active and the issue belongs to a service desk project. The assignee must also
 * be in one of the configured optimized groups, and the license processor must allow the addition.
 * After the group change it records activity for that user. Every path returns true, so the
 * request always continues the chain; which URLs reach this filter is decided by its mapping, not
 * by this code.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.util.StringUtil;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;
import de.priritor.userdeactivator.servlet.filter.helper.AssigneeActionHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
@JiraComponent
public class AddAssigneeToLicenseGroupMoveIssueUpdateFieldsFilter extends AbstractSingleExecutionFilter {

    /**
     * Compared exactly against the project's type key; any other type makes the filter do nothing.
     */
    private static final String SERVICE_DESK_PROJECT_TYPE_KEY = "service_desk";

    private static final String FIELD_NAME_ASSIGNEE = "assignee";
    private static final String FIELD_NAME_ISSUE_ID = "id";

    /**
     * Read once in the constructor; a non-Jira platform makes every request pass through
     * untouched.
     */
    private final boolean isJira;
    private final ComponentProvider cp;
    private final AssigneeActionHelper assigneeActionHelper;
    private final ProjectManager projectManager;

    private final IssueManager issueManager;
    private final UserManager userManager;
    private final LicenseOptimizerProcessor licenseOptimizerProcessor;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    /**
     * Decides which license buffer is passed to the processor: the configured one on Data Center,
     * a fixed constant otherwise.
     */
    private final boolean isDataCenter;

    private static final Logger logger = LoggerFactory.getLogger(AddAssigneeToLicenseGroupMoveIssueUpdateFieldsFilter.class);

    @Inject
    public AddAssigneeToLicenseGroupMoveIssueUpdateFieldsFilter(
            final ComponentProvider cp,
            final AssigneeActionHelper assigneeActionHelper,
            final @JiraImport ProjectManager projectManager,
            final @JiraImport IssueManager issueManager,
            final UserManager userManager,
            final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService,
            final LicenseOptimizerProcessor licenseOptimizerProcessor
    ) {
        this.cp = cp;
        this.assigneeActionHelper = assigneeActionHelper;
        this.isJira = cp.mp.atlasCompatApiFactory.isJiraPlatform();
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.issueManager = issueManager;
        this.isDataCenter = cp.ip.licenseLimits.isDataCenter();
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res) throws IOException {
        final HttpServletRequest req = reqRef.get();

        // Anonymous requests, and users lacking a key or a name, are passed on without any lookup.
        final UserProfile userProfile = userManager.getRemoteUser(req);

        if (userProfile == null
                || userProfile.getUserKey() == null
                || userProfile.getUsername() == null) {
            return true;
        }

        if (!isJira || !"POST".equalsIgnoreCase(req.getMethod())) {
            return true;
        }

        // The running configuration is keyed by product; a missing "jira-servicedesk" entry or an
        // inactive one turns the filter off.
        if (!licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-servicedesk") ||
                !licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").isActive()) {
            return true;
        }

        // Both values are plain request parameters; a request without either one stops here.
        final String assignee = reqRef.get().getParameter(FIELD_NAME_ASSIGNEE);
        final String issueId = reqRef.get().getParameter(FIELD_NAME_ISSUE_ID);

        if (assignee == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Assignee is null");
            }
            return true;
        }

        if (issueId == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Issue ID is null");
            }
            return true;
        }

        // Long.valueOf throws NumberFormatException for a non-numeric id such as "SD-12"; the base
        // class logs it and the chain continues.
        final MutableIssue issue = issueManager.getIssueObject(Long.valueOf(issueId));

        // Both permission checks must pass; they are evaluated by the helper on the found issue.
        if (issue == null || !assigneeActionHelper.hasBrowseProjectsPermission(issue)
                || !assigneeActionHelper.hasAssignIssuesPermission(issue)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Issue is null or use has no project permission");
            }
            return true;
        }

        final Project project = projectManager.getProjectObj(issue.getProjectId());

        if (project == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not get project with id {}", issue.getProjectId());
            }
            // something went wrong
            return true;
        }

        if (!project.getProjectTypeKey().getKey().equals(SERVICE_DESK_PROJECT_TYPE_KEY)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Project with id {} is not a service desk project, nothing to do for us here", StringUtil.sanitize(issueId));
            }
            // Project is not of type 'Service Desk', do nothing
            return true;
        }

        // These four values are read from the running configuration each time, so a configuration
        // change applies to the next request without a restart.
        final String accessGroup = licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").getAccessGroup();
        final List<String> optimizedUsersGroups = licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").getOptimizedUsersGroups();
        final Integer licenseBuffer = licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").getLicenseBuffer();
        final boolean queryAvailableLicensesEveryMinuteOnly = licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").isQueryAvailableLicensesEveryMinuteOnly();

        // The assignee parameter is looked up as a username; an unknown name ends processing.
        final UserProfile up = userManager.getUserProfile(assignee);

        if (up == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("UserProfile for assignee is null");
            }
            return true;
        }

        final UserKey userKey = up.getUserKey();

        // All conditions must hold: an access group is set, the optimized group list is non-empty,
        // the user has a key, and the user belongs to at least one optimized group. For example,
        // an empty optimized list means no user is ever added.
        if (accessGroup != null && optimizedUsersGroups != null && !optimizedUsersGroups.isEmpty() && userKey != null &&
                cp.ip.groupHelper.isUserInOneOfGroups(userKey, optimizedUsersGroups)) {
            // On Data Center the configured licenseBuffer is used; on Server the fixed
            // SERVER_LICENSE_BUFFER replaces it, whatever is configured.
            if (licenseOptimizerProcessor.canAddToAccessGroup("jira-servicedesk",  (isDataCenter ? licenseBuffer : LicenseOptimizerProcessor.SERVER_LICENSE_BUFFER), queryAvailableLicensesEveryMinuteOnly)) {
                // add user to the group
                cp.ip.groupHelper.addToGroup(userKey, accessGroup);
                // Runs only after a successful group add, so users who are skipped get no activity
                // update.
                assigneeActionHelper.updateUserLastActivity(userKey);
            }
        }
        // Group changes are a side effect only; the request itself is never blocked.
        return true;
    }
}
