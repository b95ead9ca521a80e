/*
 * Handles Jira POST requests that add a watcher to an issue, putting an eligible watcher into the
 * access group of the application matching the issue's project. process needs an authenticated
 * remote user and at least one active configuration among jira-servicedesk and jira-software. It
 * takes the issue key from the path and checks browse permission. It accepts only service_desk and
 * software projects whose matching application configuration is active. It then reads a quoted
 * username from the body and applies the group and license checks used by the mention filter.
 * Every path through process returns true.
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
import de.priritor.userdeactivator.servlet.util.CompatibilityRequestWrapper;
import de.priritor.userdeactivator.servlet.util.RestReadingServletRequest;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@UnrestrictedAccess
public class AddWatchersToLicenseGroupFilter extends AbstractSingleExecutionFilter {
    private static final String REST_API_ISSUE_ADD_WATCHER_PREFIX = "/rest/api/2/issue/";
    private static final String SERVICE_DESK_PROJECT_TYPE_KEY = "service_desk";
    private static final String SOFTWARE_PROJECT_TYPE_KEY = "software";
    /**
     * Fixed at construction. On non-Jira platforms process skips all work.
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
     * Decides whether the configured license buffer or
     * LicenseOptimizerProcessor.SERVER_LICENSE_BUFFER is passed to canAddToAccessGroup.
     */
    private final boolean isDataCenter;

    private static final Logger logger = LoggerFactory.getLogger(AddWatchersToLicenseGroupFilter.class);

    @Inject
    public AddWatchersToLicenseGroupFilter(
            final ComponentProvider cp,
            final AssigneeActionHelper assigneeActionHelper,
            @JiraImport ProjectManager projectManager,
            @JiraImport IssueManager issueManager,
            UserManager userManager,
            LicenseOptimizerConfigurationService licenseOptimizerConfigurationService,
            LicenseOptimizerProcessor licenseOptimizerProcessor) {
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
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res)
            throws IOException {
        final HttpServletRequest req = reqRef.get();
        UserProfile userProfile = userManager.getRemoteUser(req);

        // Anonymous requests, and profiles without a key or username, pass through without any
        // group change.
        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            return true;
        }

        if (isJira && "POST".equalsIgnoreCase(req.getMethod())) {
            // This is a coarse gate that continues if either application is configured and active.
            // The project-specific checks below narrow it. For example, with only jira-servicedesk
            // active, a software project passes here but returns at the jira-software check.
            if (!((licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-servicedesk")
                            && licenseOptimizerConfigurationService
                                    .getRunningConfiguration()
                                    .get("jira-servicedesk")
                                    .isActive())
                    || (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-software")
                            && licenseOptimizerConfigurationService
                                    .getRunningConfiguration()
                                    .get("jira-software")
                                    .isActive()))) {
                return true;
            }

            // Removes the context path, then takes the text between the prefix and "/watchers".
            // For example, /rest/api/2/issue/ABC-1/watchers gives "ABC-1".
            String restEndpointPath =
                    req.getRequestURI().substring(req.getContextPath().length());
            String issueKey = restEndpointPath.substring(
                    restEndpointPath.indexOf(REST_API_ISSUE_ADD_WATCHER_PREFIX) + REST_API_ISSUE_ADD_WATCHER_PREFIX
                            .length(),
                    restEndpointPath.indexOf("/watchers"));

            // Looked up only by the key string, whereas the comment filter first tries a numeric
            // id.
            MutableIssue issue = issueManager.getIssueObject(issueKey);

            // Permission is checked before the body is read, so issues the current user cannot
            // browse never lead to group changes.
            if (issue == null || !assigneeActionHelper.hasBrowseProjectsPermission(issue)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Issue is null or use has no project permission");
                }
                return true;
            }

            Project project = projectManager.getProjectObj(issue.getProjectId());
            if (project == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("could not get project with id {}", issue.getProjectId());
                }
                return true;
            }

            // Projects that are neither service_desk nor software end processing here.
            if (!project.getProjectTypeKey().getKey().equals(SERVICE_DESK_PROJECT_TYPE_KEY)
                    && !project.getProjectTypeKey().getKey().equals(SOFTWARE_PROJECT_TYPE_KEY)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "project with id {} is neither a service desk nor software project, "
                                    + "nothing to do for us here",
                            StringUtil.sanitize(issueKey));
                }
                return true;
            }

            // Each project type needs its own application's configuration to be present and
            // active.
            if (project.getProjectTypeKey().getKey().equals(SERVICE_DESK_PROJECT_TYPE_KEY)) {
                if (!licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-servicedesk")
                        || !licenseOptimizerConfigurationService
                                .getRunningConfiguration()
                                .get("jira-servicedesk")
                                .isActive()) {
                    return true;
                }
            }

            if (project.getProjectTypeKey().getKey().equals(SOFTWARE_PROJECT_TYPE_KEY)) {
                if (!licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-software")
                        || !licenseOptimizerConfigurationService
                                .getRunningConfiguration()
                                .get("jira-software")
                                .isActive()) {
                    return true;
                }
            }

            try {
                // The request is wrapped twice and the wrapper is stored back into reqRef. The
                // caller therefore continues with the same wrapper whose reader is consumed on the
                // next lines.
                HttpServletRequestWrapper wrappedRequest = new RestReadingServletRequest(reqRef.get());

                wrappedRequest = new CompatibilityRequestWrapper(wrappedRequest);

                reqRef.set(wrappedRequest);

                String body = reqRef.get().getReader().lines().collect(Collectors.joining());

                body = body.trim();

                // Only a body that is a quoted JSON string is handled, and every quote is removed.
                // For example, "alice" in quotes becomes alice. Any other body shape is ignored.
                if (body.startsWith("\"") && body.endsWith("\"")) {
                    String username = body.replace("\"", "");
                    UserProfile watcherUserProfile = cp.sp.userManager.getUserProfile(username);

                    // Usernames that resolve to no profile end processing without changes.
                    if (watcherUserProfile == null) {
                        return true;
                    }

                    UserKey userKey = watcherUserProfile.getUserKey();

                    // Only service_desk and software projects reach this point, so any project
                    // that is not service_desk maps to jira-software.
                    String appKey = project.getProjectTypeKey().getKey().equals(SERVICE_DESK_PROJECT_TYPE_KEY)
                            ? "jira-servicedesk"
                            : "jira-software";

                    String accessGroup = licenseOptimizerConfigurationService
                            .getRunningConfiguration()
                            .get(appKey)
                            .getAccessGroup();
                    List<String> optimizedUsersGroups = licenseOptimizerConfigurationService
                            .getRunningConfiguration()
                            .get(appKey)
                            .getOptimizedUsersGroups();
                    Integer licenseBuffer = licenseOptimizerConfigurationService
                            .getRunningConfiguration()
                            .get(appKey)
                            .getLicenseBuffer();
                    boolean queryAvailableLicensesEveryMinuteOnly = licenseOptimizerConfigurationService
                            .getRunningConfiguration()
                            .get(appKey)
                            .isQueryAvailableLicensesEveryMinuteOnly();

                    // The conditions short-circuit, so canAddToAccessGroup is called only for
                    // users who have a key and belong to an optimized-users group of that
                    // application. On Server the fixed SERVER_LICENSE_BUFFER replaces the
                    // configured buffer.
                    if (accessGroup != null
                            && optimizedUsersGroups != null
                            && !optimizedUsersGroups.isEmpty()
                            && userKey != null
                            && cp.ip.groupHelper.isUserInOneOfGroups(userKey, optimizedUsersGroups)
                            && licenseOptimizerProcessor.canAddToAccessGroup(
                                    appKey,
                                    isDataCenter ? licenseBuffer : LicenseOptimizerProcessor.SERVER_LICENSE_BUFFER,
                                    queryAvailableLicensesEveryMinuteOnly)) {
                        cp.ip.groupHelper.addToGroup(
                                userKey,
                                accessGroup);

                        // Last activity is updated only after the watcher was added to the access
                        // group.
                        assigneeActionHelper.updateUserLastActivity(userKey);
                    }
                }

                return true;
            } catch (IOException e) {
                // A failure while reading the body is swallowed, and the request still passes on.
                return true;
            }
        }

        return true;
    }
}
